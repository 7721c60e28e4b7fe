/*
 * Renders a group chat screen: a header, the message list and the input bar. It also draws
 * full-screen overlays for image and video previews and for timed burn-after-read images. Messages
 * come from MessagePollingService's flow for this chat. The flow is seeded from the local
 * database, and collectGroupMessages collects it into messagesState. loadMessages writes server
 * messages into the local store and then rebuilds that flow. optimisticGroupSend writes a
 * temporary message first and later swaps it for the server copy. Image and video sends are handed
 * to the upload managers. Most UI state lives in MutableState holders created in
 * GroupMessageScreen, which are passed by reference to helper functions and classes that read and
 * write them.
 */
package com.renrorix.chatapp.ui.screens

import android.app.Activity
import android.net.Uri
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import coil.compose.AsyncImage
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.MessageType
import com.renrorix.chatapp.data.QuoteMessage
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.deduplicateAndInsert
import com.renrorix.chatapp.data.local.entity.LocalMessage
import com.renrorix.chatapp.data.local.toDomainList
import com.renrorix.chatapp.data.local.toLocalMessage
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.WebSocketManager
import com.renrorix.chatapp.network.WebsiteConfig
import com.renrorix.chatapp.network.dto.ChatMessageDTO
import com.renrorix.chatapp.service.MessagePollingService
import com.renrorix.chatapp.ui.components.ChatInputBar
import com.renrorix.chatapp.ui.components.ImageUploadManager
import com.renrorix.chatapp.ui.components.VideoUploadManager
import com.renrorix.chatapp.ui.components.VideoPlayer
import com.renrorix.chatapp.ui.components.VideoPlayerController
import com.renrorix.chatapp.ui.util.TimeFormat
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.filled.Error
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Popup
import coil.compose.AsyncImagePainter
import com.renrorix.chatapp.data.UploadStatus
import com.renrorix.chatapp.ui.components.CardMessageBubble
import com.renrorix.chatapp.ui.components.CircularCheckBox
import com.renrorix.chatapp.ui.components.NetworkAvatar
import com.renrorix.chatapp.ui.components.VoiceWaveAnimation
import com.renrorix.chatapp.util.VoicePlayManager
import com.renrorix.chatapp.data.GroupChat
import android.widget.Toast
import com.renrorix.chatapp.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.renrorix.chatapp.network.dto.GroupMessageDTO

/**
 * 群聊聊天页：消息来自 MessagePollingService 的消息流（本地消息按发送时间排序），
 * 发送文字 / 引用 / 图片 / 闪图 / 视频 / 语音，长按菜单（复制、转发、撤回、多选、引用、删除），
 * 多选转发 / 删除，图片与视频预览，阅后即焚倒计时查看。
 */
@Composable
fun GroupMessageScreen(
    groupChat: GroupChat,
    onBack: () -> Unit,
    onNotificationSettings: () -> Unit = {},
    onSenderClick: (User, String) -> Unit = { _, _ -> },
    onGroupInfoClick: (String) -> Unit = {},
    onPostClick: (String) -> Unit = {},
    onForwardMessage: (String) -> Unit = {},
    onForwardMessages: (List<String>) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val keyboardController = LocalSoftwareKeyboardController.current
    // One local store instance, remembered across recompositions and shared with every helper
    // below.
    val localRepo = remember { LocalMessageRepository.getInstance(context) }

    // 标题以服务端群列表中的名称、人数和备注为准（从首页进入时已带上）
    var group by remember(groupChat.id) { mutableStateOf(groupChat) }
    // The raw MutableState holders sit next to delegated vars because the helpers below need the
    // state objects themselves in order to write to them.
    val messagesState = remember { mutableStateOf<List<Message>>(emptyList()) }
    val messages by messagesState
    val isLoadingState = remember { mutableStateOf(true) }
    val isInitialLoadState = remember { mutableStateOf(true) }
    val isAtBottomState = remember { mutableStateOf(true) }
    val suppressKeyboardHideState = remember { mutableStateOf(false) }
    val previewMessageState = remember { mutableStateOf<Message?>(null) }
    var previewMessage by previewMessageState
    val burnPreviewMessageState = remember { mutableStateOf<Message?>(null) }
    var burnPreviewMessage by burnPreviewMessageState
    // Seconds left in the burn countdown. The countdown effect resets it to 10 each time a burn
    // preview starts.
    val burnCountdownState = remember { mutableStateOf(10) }
    val burnedPreviewMessageState = remember { mutableStateOf<Message?>(null) }
    var burnedPreviewMessage by burnedPreviewMessageState
    val quoteMessageState = remember { mutableStateOf<QuoteMessage?>(null) }
    val isMultiSelectModeState = remember { mutableStateOf(false) }
    val selectedMessagesState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val inputTextState = remember { mutableStateOf("") }
    val friendRemarks = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var keyboardVisible by remember { mutableStateOf(false) }
    // Stays true unless the website config says otherwise. If the config call fails, the input
    // keeps the burn option.
    var canBurnMessage by remember { mutableStateOf(true) }

    // Refreshes the name, owner, member count and remark from the server's group list. An empty
    // owner_id or a null remark keeps the passed-in value, and a group missing from the list
    // leaves everything unchanged.
    LaunchedEffect(groupChat.id) {
        val result = UserRepository.listGroups()
        if (result is Result.Success) {
            result.data.find { it.id == groupChat.id }?.let { dto ->
                group = group.copy(
                    name = dto.name,
                    ownerId = dto.owner_id.ifEmpty { group.ownerId },
                    memberCount = dto.member_count,
                    remark = dto.remark ?: group.remark
                )
            }
        }
    }

    // 好友备注覆盖群成员昵称
    LaunchedEffect(Unit) {
        val result = UserRepository.listContacts()
        if (result is Result.Success) {
            // Only non-empty remarks go into the map, so contacts without a remark fall back to
            // their nicknames.
            friendRemarks.value = result.data.filter { it.remark.isNotEmpty() }.associate { it.id to it.remark }
        }
    }

    LaunchedEffect(Unit) {
        val result = UserRepository.getWebsiteConfig()
        if (result is Result.Success) {
            // The safe cast leaves canBurnMessage unchanged when the data is not a WebsiteConfig.
            val config = result.data as? WebsiteConfig
            if (config != null) canBurnMessage = config.burnMessageEnabled
        }
    }

    // 正在查看本群：离开时清空并清除已读标记
    DisposableEffect(group.id) {
        // Registers this group as the chat on screen before the disposable is returned. The
        // disposable is built from the current group.
        MessagePollingService.setCurrentViewingChatId(group.id)
        GroupChatViewingDisposable(group)
    }

    // 追踪是否在底部附近
    LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
        // Counts as at the bottom when the last visible item is one of the last two. For example,
        // with 20 items, seeing index 18 counts and index 17 does not. An empty list counts as at
        // the bottom.
        val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        val totalItems = listState.layoutInfo.totalItemsCount
        isAtBottomState.value = if (totalItems != 0) lastVisibleIndex >= totalItems - 2 else true
    }

    LaunchedEffect(listState.isScrollInProgress) {
        // Hides an open keyboard when the list scrolls, but not during scrolls that set
        // suppressKeyboardHideState.
        if (listState.isScrollInProgress && !suppressKeyboardHideState.value && keyboardVisible) {
            keyboardController?.hide()
        }
    }

    LaunchedEffect(keyboardVisible) {
        if (!keyboardVisible || messages.isEmpty()) return@LaunchedEffect
        // When the keyboard opens, the list scrolls to the newest message. The suppress flag is
        // held through the animation plus 350 ms, so this scroll does not close the keyboard it is
        // reacting to.
        suppressKeyboardHideState.value = true
        listState.animateScrollToItem(messages.size - 1)
        delay(350)
        suppressKeyboardHideState.value = false
    }

    val rootView = LocalView.current
    DisposableEffect(rootView) {
        // Recomputes keyboard visibility from the root view's IME insets on every global layout
        // pass. Null insets count as hidden.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            keyboardVisible = ViewCompat.getRootWindowInsets(rootView)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // The view and the listener are both handed to the returned disposable.
        GroupMessageObserverDisposable(rootView, listener)
    }

    LaunchedEffect(group.id) {
        // Order matters here. The flow is seeded from local messages and loading is cleared before
        // collection starts, so cached messages show at once. The server fetch then fills in the
        // gaps and reseeds the flow.
        MessagePollingService.markChatAsReadAndSync(group.id, true)
        MessagePollingService.initChatMessageFlow(group.id, localRepo.getMessagesByChatId(group.id))
        isLoadingState.value = false
        // Collection runs in a child coroutine, so the loadMessages call below does not wait
        // behind it.
        launch {
            collectGroupMessages(
                group, scope, isInitialLoadState, isAtBottomState, messagesState, listState, suppressKeyboardHideState
            )
        }
        // 从服务器补齐本群消息
        loadMessages(
            scope, localRepo, group, listState, isInitialLoadState, isLoadingState, messagesState,
            suppressKeyboardHideState, isPolling = true
        )
    }

    LaunchedEffect(Unit) {
        // Each clear event from the local store goes to ClearedChatMessagesCollector, together
        // with this group and the message state.
        localRepo.clearEvent.collect(ClearedChatMessagesCollector(group, messagesState))
    }

    // 阅后即焚：防截屏并倒计时，结束后本地标记为已焚毁
    LaunchedEffect(burnPreviewMessage) {
        val activity = context as? Activity
        // A null preview lifts FLAG_SECURE. This branch runs on first composition and after every
        // burn preview ends.
        if (burnPreviewMessage == null) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            return@LaunchedEffect
        }
        // FLAG_SECURE blocks screenshots while the image is shown. The loop shows 10 down to 1,
        // one second each, so the image stays up for about 10 seconds.
        activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        for (i in 10 downTo 1) {
            burnCountdownState.value = i
            delay(1000)
        }
        // The message is captured before the state is cleared. Clearing it restarts this effect
        // and cancels the current coroutine, so the marking is launched in the screen scope, where
        // it survives that cancellation.
        val burned = burnPreviewMessage
        burnPreviewMessage = null
        if (burned != null) {
            scope.launch {
                MarkBurnedAndReload(
                    localRepo, burned, scope, group, listState, isInitialLoadState, isLoadingState,
                    messagesState, suppressKeyboardHideState
                )()
            }
        }
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFEDEDED)) {
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                // GroupMessageContent returns a composable lambda built from the shared states,
                // and it is invoked right away.
                GroupMessageContent(
                    isMultiSelectModeState, onForwardMessages, selectedMessagesState, scope, localRepo, context,
                    group, messagesState, onBack, onNotificationSettings
                )()
            }

            val interactionSource = remember { MutableInteractionSource() }
            // Tapping empty space in the list hides the keyboard. indication = null stops that tap
            // from showing a ripple.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(16.dp)
                    .clickable(interactionSource = interactionSource, indication = null) { keyboardController?.hide() },
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are keyed by message id. Swapping a temp message for the server copy
                // therefore shows up as a removal plus an insertion, not an in-place update.
                itemsIndexed(messages, key = { _, item -> item.id }) { index, _ ->
                    GroupMessageItemContent(
                        messages, messagesState, { m -> onForwardMessage(m.id) }, onSenderClick, onGroupInfoClick,
                        onPostClick, friendRemarks, selectedMessagesState, isMultiSelectModeState, scope,
                        burnPreviewMessageState, burnCountdownState, burnedPreviewMessageState, previewMessageState,
                        localRepo, context, group, quoteMessageState, inputTextState, listState, isInitialLoadState,
                        isLoadingState, suppressKeyboardHideState
                    )(this, index)
                }
                // A spinner is added after the messages while a load is running.
                if (isLoadingState.value) {
                    item { CircularProgressIndicator() }
                }
            }

            // Both senders are remembered once. They hold friendRemarks as a state holder, so
            // later remark updates are still visible to them.
            val textSender = remember { GroupTextSender(localRepo, scope, friendRemarks) }
            val voiceSender = remember { VoiceSendHandler(localRepo, scope, friendRemarks) }
            ChatInputBar(
                group.id,
                quoteMessageState.value,
                { quoteMessageState.value = it },
                {
                    // Refresh rebuilds the flow from local data and scrolls to the bottom.
                    // isPolling stays false, so there is no server fetch.
                    loadMessages(
                        scope, localRepo, group, listState, isInitialLoadState, isLoadingState, messagesState,
                        suppressKeyboardHideState, scrollToBottom = true
                    )
                },
                { chatId, content, quoteId -> textSender(chatId, content, quoteId.ifEmpty { null }) },
                { chatId, path ->
                    ImageUploadManager.getInstance().startImageUpload(context, File(path), chatId, true, false)
                    // Success here only means the upload was started.
                    Result.Success(Unit)
                },
                { chatId, videoPath, coverPath ->
                    VideoUploadManager.getInstance().startVideoUpload(
                        context, File(videoPath), coverPath.ifEmpty { null }?.let { File(it) }, 0, chatId, true
                    )
                    Result.Success(Unit)
                },
                { chatId, url, duration -> voiceSender(chatId, url, duration) },
                { chatId, path ->
                    ImageUploadManager.getInstance().startImageUpload(context, File(path), chatId, true, true)
                    Result.Success(Unit)
                },
                listState,
                inputTextState.value,
                inputTextState.value,
                { inputTextState.value = it },
                isGroup = true,
                burnMessageEnabled = canBurnMessage
            )
        }

        // Copied into a local val so the smart cast holds for the whole block.
        val preview = previewMessage
        if (preview != null) {
            // While the overlay shows, Back closes the preview instead of leaving the screen.
            BackHandler { previewMessage = null }
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                if (preview.type == MessageType.VIDEO) {
                    // For video messages the URL is the text before the first |. The rest of the
                    // string is not used here.
                    VideoPlayer(
                        videoUrl = preview.content.substringBefore("|"),
                        modifier = Modifier.fillMaxSize(),
                        autoPlay = true
                    )
                } else {
                    AsyncImage(
                        model = preview.content,
                        contentDescription = "图片预览",
                        modifier = Modifier.fillMaxSize().clickable { previewMessage = null }
                    )
                }
                IconButton(
                    onClick = { previewMessage = null },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(12.dp)
                        .size(40.dp)
                        .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                ) {
                    Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
                }
                // Burn-after-read messages get no save button.
                if (!preview.isBurnAfterRead) {
                    IconButton(
                        onClick = {
                            scope.launch {
                                // A video is saved by its URL part. An image is saved through
                                // previewMessageState.
                                if (preview.type == MessageType.VIDEO) saveVideo(preview.content.substringBefore("|"), context)
                                else saveImagePreview(context, previewMessageState)
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(20.dp)
                            .size(44.dp)
                            .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                    ) {
                        Icon(Icons.Default.Download, contentDescription = "保存", tint = Color.White)
                    }
                }
            }
        }

        val burning = burnPreviewMessage
        if (burning != null) {
            // Backing out clears the burn preview. That restarts the countdown effect, which lifts
            // FLAG_SECURE, and the message is not marked as burned.
            BackHandler { burnPreviewMessage = null }
            Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                AsyncImage(model = burning.content, contentDescription = "闪图图片", modifier = Modifier.fillMaxSize())
                Box(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 48.dp)) {
                    Surface(shape = RoundedCornerShape(20.dp), color = Color.Black.copy(alpha = 0.6f)) {
                        Text(
                            text = "${burnCountdownState.value}s",
                            color = Color.White,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                }
            }
        }

        // Shown for a message that has already burned: a placeholder icon that a tap or Back
        // dismisses.
        if (burnedPreviewMessage != null) {
            BackHandler { burnedPreviewMessage = null }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .pointerInput(Unit) { detectTapGestures(onTap = { burnedPreviewMessage = null }) },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_burn_read_off),
                    contentDescription = "闪图",
                    modifier = Modifier.size(120.dp)
                )
            }
        }
    }
}

/**
 * 群聊版 loadMessages：isPolling 时先从服务器拉取本群消息去重写入本地，再以本地消息重建消息流。
 */
fun loadMessages(
    scope: CoroutineScope,
    localRepo: LocalMessageRepository,
    group: GroupChat,
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    suppressKeyboardHide: MutableState<Boolean>,
    isPolling: Boolean = false,
    scrollToBottom: Boolean = false
) {
    // All the work runs in the given scope, and the function returns right away. The spinner only
    // turns on during the initial load. Exceptions are caught and printed, so isLoading is still
    // cleared afterwards.
    scope.launch {
        if (isInitialLoad.value) isLoading.value = true
        try {
            if (isPolling) {
                val result = UserRepository.listGroupMessages(group.id)
                // A failed fetch is skipped. The flow is still rebuilt from whatever is stored
                // locally.
                if (result is Result.Success) localRepo.deduplicateAndInsert(result.data, group.id)
            }
            MessagePollingService.initChatMessageFlow(group.id, localRepo.getMessagesByChatId(group.id))
        } catch (e: Exception) { e.printStackTrace() }
        isLoading.value = false
        if (scrollToBottom && messages.value.isNotEmpty()) {
            suppressKeyboardHide.value = true
            // The 50 ms pause gives the rebuilt list time to reach the LazyColumn before it
            // scrolls to the last index. For example, 30 messages scroll to index 29.
            delay(50)
            listState.animateScrollToItem(messages.value.size - 1)
            delay(350)
            suppressKeyboardHide.value = false
        }
    }
}

/**
 * 群聊的乐观发送：临时消息先写入本地与消息流，再调用 sendRequest；成功后以服务端消息替换，失败标记为 FAILED。
 * 立即返回以临时消息构造的结果。
 */
suspend fun optimisticGroupSend(
    localRepo: LocalMessageRepository,
    scope: CoroutineScope,
    friendRemarks: MutableState<Map<String, String>>,
    chatId: String,
    content: String,
    type: String,
    sendRequest: suspend () -> Result<*>
): Result<*> {
    // Milliseconds plus the last three digits of nanoTime make it unlikely that two sends in the
    // same millisecond share an id.
    val tempId = "temp_${System.currentTimeMillis()}_${System.nanoTime() % 1000}"
    val now = TimeFormat.nowString()
    // Missing session values become empty strings, so the temp row can still be built.
    val tempMsg = LocalMessage(
        tempId,
        chatId,
        SessionManager.getUserId() ?: "",
        SessionManager.getName() ?: "",
        SessionManager.getAvatar() ?: "",
        content,
        type,
        now,
        isSelf = true,
        uploadStatus = "UPLOADING"
    )
    // The work runs in the caller's scope, so this function returns the temp result before the
    // request finishes.
    scope.launch {
        MessagePollingService.appendMessageToFlow(chatId, tempMsg)
        localRepo.insertMessage(tempMsg)
        // Media types get a fixed label. Text is cut to its first 50 characters for the chat list
        // preview.
        val preview = when (type) {
            "image" -> "[图片]"
            "video" -> "[视频]"
            "voice" -> "[语音]"
            else -> content.take(50)
        }
        localRepo.updateGroupChatLastMessage(chatId, preview, now, 0)
        val result = sendRequest()
        // A success counts only if its data is a GroupMessageDTO. Any other success payload takes
        // the failure path with the default reason.
        val dto = (result as? Result.Success)?.data as? GroupMessageDTO
        if (dto != null) {
            val serverMsg = dto.toLocalMessage(chatId)
            // The server row is inserted before the temp row is deleted, so the local store always
            // holds one copy of the message.
            localRepo.insertMessage(serverMsg)
            localRepo.physicalDeleteMessageById(tempId)
            MessagePollingService.removeMessageFromFlow(chatId, tempId)
            MessagePollingService.appendMessageToFlow(chatId, serverMsg)
            localRepo.updateGroupChatLastMessage(chatId, preview, dto.send_time, 0)
        } else {
            // The temp message stays in the list, marked FAILED and carrying the reason.
            val reason = (result as? Result.Error)?.message ?: "发送失败"
            localRepo.updateMessageUploadFailed(tempId, reason)
            MessagePollingService.updateMessageInFlow(chatId, tempId) { msg ->
                msg.copy(uploadStatus = "FAILED", uploadFailReason = reason)
            }
            // The toast is shown on the main thread and uses the application instance as its
            // context.
            withContext(Dispatchers.Main) { Toast.makeText(App.instance, reason, Toast.LENGTH_SHORT).show() }
        }
    }
    // The returned DTO carries the temp id and the local send time, not the server's values.
    return Result.Success(
        GroupMessageDTO(
            tempId, chatId, content, type,
            SessionManager.getUserId() ?: "", SessionManager.getName() ?: "", SessionManager.getAvatar() ?: "",
            now, true
        )
    )
}

/** 重试图片上传成功后重新加载本群消息并滚动到底部。 */
internal class RetryImageDone(
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository,
    private val group: GroupChat,
    private val listState: LazyListState,
    private val isInitialLoadState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val messagesState: MutableState<List<Message>>,
    private val suppressKeyboardHideState: MutableState<Boolean>
) : () -> Unit {
    /**
     * As a function object, it can be passed wherever a () -> Unit is expected while holding every
     * state that loadMessages needs. It rebuilds from local data without a server fetch.
     */
    override fun invoke() {
        loadMessages(
            scope, localRepo, group, listState, isInitialLoadState, isLoadingState, messagesState,
            suppressKeyboardHideState, scrollToBottom = true
        )
    }
}
