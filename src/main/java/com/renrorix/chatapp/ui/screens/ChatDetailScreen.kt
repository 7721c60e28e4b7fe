/*
 * Renders a one-to-one chat conversation with its full-screen media overlays, and also holds the
 * per-message bubble renderer and small helpers used by the row code. ChatDetailScreen marks the
 * chat read, loads stored messages from LocalMessageRepository into MessagePollingService's
 * per-chat flow, and collects that flow into its messages state. When the WebSocket is not online,
 * it also pulls the server's list, merges it locally and republishes the flow. Sends are
 * optimistic: a temporary UPLOADING message is shown and stored at once, then swapped for the
 * server's message or marked FAILED. Screen state lives in MutableState holders passed to the top
 * bar, the row content and the top-level helpers, so all of them read and write the same values.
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

// 私聊会话列表的最后一条消息预览文本
private fun formatPrivatePreview(msg: ChatMessageDTO): String {
    // Used only after the server confirms a send, to set the chat's last-message preview from the
    // returned DTO. Known media and card types become a bracketed placeholder. Any other type,
    // including plain text, passes msg.content through untouched and untruncated. This differs
    // from the pre-send preview in optimisticSend, which covers only image, video and voice and
    // cuts other content to 50 characters.
    return when (msg.type) {
        "card" -> "[个人名片]"
        "emoji" -> "[表情]"
        "image" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "group_card" -> "[群聊]"
        "post_share" -> "[帖子]"
        else -> msg.content
    }
}

/**
 * Screen for a single conversation, driven by the Chat passed in. Its effects are keyed on chat.id
 * or chat.user.id, so switching to another chat cancels and restarts the loading, flow collection
 * and membership lookup. The callbacks leave navigation to the caller. onFriendDetail receives a
 * User built from a message's sender, and onGoMembership runs when the input bar's member dialog
 * is dismissed.
 */
@Composable
fun ChatDetailScreen(
    chat: Chat,
    onBack: () -> Unit,
    onFriendDetail: (User, String) -> Unit = { _, _ -> },
    onGroupDetail: (String) -> Unit = {},
    onPostDetail: (String) -> Unit = {},
    onForward: (String) -> Unit = {},
    onForwardMulti: (List<String>) -> Unit = {},
    onGoMembership: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This one list state is shared by the scroll-tracking effects, the keyboard effect, both
    // loadMessages variants, the row content and ChatInputBar, so every programmatic scroll goes
    // through it.
    val listState = rememberLazyListState()
    val keyboardController = LocalSoftwareKeyboardController.current

    // Kept in remember so every recomposition and every helper that receives it works on the same
    // repository object.
    val repository = remember { LocalMessageRepository.getInstance(context) }

    // The states shared with the row, top-bar and action classes are kept as holders and read
    // through delegates here.
    val messagesState = remember { mutableStateOf<List<Message>>(emptyList()) }
    // Filled by the flow collector in the chat.id effect and emptied by the clear-event collector.
    // The holder is also passed to the top bar and the row content, which can replace the list
    // directly.
    var messages by messagesState
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val showImageViewerState = remember { mutableStateOf<Message?>(null) }
    var showImageViewer by showImageViewerState
    val showBurnViewerState = remember { mutableStateOf<Message?>(null) }
    var showBurnViewer by showBurnViewerState
    // Seconds shown on the burn viewer's badge. The burn effect rewrites it from 10 down to 1, one
    // step per second, and startBurnView resets it to 10.
    val burnCountdownState = remember { mutableStateOf(10) }
    var burnCountdown by burnCountdownState
    val burnedPreviewMessageState = remember { mutableStateOf<Message?>(null) }
    var burnedPreviewMessage by burnedPreviewMessageState
    val quoteMessageState = remember { mutableStateOf<QuoteMessage?>(null) }
    var quoteMessage by quoteMessageState
    val isMultiSelectModeState = remember { mutableStateOf(false) }
    val selectedMessageIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val inputTextState = remember { mutableStateOf("") }
    var inputText by inputTextState
    // Written only by the global layout listener below, from the IME insets of the root view. It
    // is not a request to show or hide the keyboard.
    var keyboardVisible by remember { mutableStateOf(false) }
    // Starts true so the first flow emissions count as being at the bottom before the scroll
    // effect has measured anything.
    var isAtBottom by remember { mutableStateOf(true) }
    val isInitialLoadState = remember { mutableStateOf(true) }
    // Stays true until the first non-empty emission makes the list jump to its last item. After
    // that, new messages scroll only when isAtBottom holds.
    var isInitialLoad by isInitialLoadState
    val suppressKeyboardHideState = remember { mutableStateOf(false) }
    // Raised around scrolls the screen starts by itself, so that the scroll-in-progress effect
    // does not hide the keyboard that caused the scroll.
    var suppressKeyboardHide by suppressKeyboardHideState
    // Seeded from chat.user.status when first composed and then updated only by the polling
    // service's online-status listener.
    val onlineStatusState = remember { mutableStateOf(chat.user.status) }
    var onlineStatus by onlineStatusState

    // 是否显示阅后即焚功能
    var canBurnMessage by remember { mutableStateOf(true) }

    // 对方用户是否为会员（会员或邀请奖励会员）
    var isOtherUserMember by remember { mutableStateOf(chat.user.isMember || chat.user.inviteRewardMember) }

    // 进入会话时查询对方会员状态
    LaunchedEffect(chat.user.id) {
        // An empty user id skips the lookup. Otherwise membership counts as either flag from the
        // server. On a Result.Error, the value seeded from chat.user is kept.
        if (chat.user.id.isEmpty()) return@LaunchedEffect
        when (val result = UserRepository.getUserById(chat.user.id)) {
            is Result.Success -> {
                val user = result.data
                isOtherUserMember = user.is_member || user.invite_reward_member
            }
            is Result.Error -> { /* 保持默认值 */ }
        }
    }

    // 设置当前正在查看的聊天
    DisposableEffect(chat.id) {
        // Tells MessagePollingService which chat is on screen. Disposal resets it to null, and
        // that also happens when chat.id changes, before the new id is set.
        MessagePollingService.setCurrentViewingChatId(chat.id)
        onDispose { MessagePollingService.setCurrentViewingChatId(null) }
    }

    DisposableEffect(chat.user.id) {
        // The listener compares each update's userId with chat.user.id, so status changes for
        // other users are ignored. Disposal sets the listener to null.
        MessagePollingService.setOnlineStatusListener { userId, status ->
            if (userId == chat.user.id) {
                onlineStatus = status
            }
        }
        onDispose { MessagePollingService.setOnlineStatusListener(null) }
    }

    // 追踪用户是否在底部附近
    LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
        // Keyed on the first visible index and its scroll offset, so it reruns on every scroll
        // step and reads layoutInfo as it stands then. With 20 items and last visible index 18, 18
        // >= 18 gives true. With last visible index 17 it gives false. An empty list counts as at
        // the bottom.
        val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        val totalItems = listState.layoutInfo.totalItemsCount
        // 判断是否在最后 2 条消息以内
        isAtBottom = if (totalItems != 0) lastVisibleIndex >= totalItems - 2 else true
    }

    // 列表滚动时隐藏键盘（自动滚动到底部期间除外）
    LaunchedEffect(listState.isScrollInProgress) {
        // Runs when isScrollInProgress flips. It hides the keyboard only when a scroll has just
        // started, the keyboard is visible, and the scroll was not started by the screen itself.
        if (listState.isScrollInProgress && !suppressKeyboardHide && keyboardVisible) {
            keyboardController?.hide()
        }
    }

    // Seeds SessionManager's name and avatar, which optimisticSend later stamps on temporary
    // messages. It reads messages once, when the effect starts. If an own message is present then,
    // its non-empty avatar and name are used and the profile call is skipped.
    LaunchedEffect(Unit) {
        val firstSelfMessage = messages.firstOrNull { it.isSelf }
        if (firstSelfMessage != null) {
            if (firstSelfMessage.senderAvatar.isNotEmpty()) {
                SessionManager.setAvatar(firstSelfMessage.senderAvatar)
            }
            if (firstSelfMessage.senderName.isNotEmpty()) {
                SessionManager.setName(firstSelfMessage.senderName)
            }
            return@LaunchedEffect
        }
        // Profile errors are ignored, so SessionManager keeps whatever name and avatar it already
        // had.
        when (val result = UserRepository.getProfile()) {
            is Result.Success -> {
                val user = result.data
                SessionManager.setName(user.name)
                SessionManager.setAvatar(user.avatar)
            }
            is Result.Error -> {}
        }
    }

    // 键盘弹出时滚动到最新消息
    LaunchedEffect(keyboardVisible) {
        // When the keyboard opens, the list animates to the newest message. The suppress flag
        // stays up for 350 ms after the animation returns, so scroll-state changes settling in
        // that window do not hide the keyboard again.
        if (!keyboardVisible || messages.isEmpty()) return@LaunchedEffect
        suppressKeyboardHide = true
        listState.animateScrollToItem(messages.size - 1)
        delay(350)
        suppressKeyboardHide = false
    }

    // 监听布局变化判断键盘是否可见
    val rootView = LocalView.current
    // The listener runs on every global layout pass of the root view and recomputes IME visibility
    // there. It is registered per rootView and removed on disposal so a disposed screen stops
    // writing keyboardVisible.
    DisposableEffect(rootView) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            keyboardVisible = ViewCompat.getRootWindowInsets(rootView)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose { rootView.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }

    // 从本地重新加载当前会话的消息
    fun loadMessages(scrollToBottom: Boolean) {
        scope.launch {
            val list = repository.getMessagesByChatId(chat.id)
            MessagePollingService.initChatMessageFlow(chat.id, list)
            isLoading = false
            if (scrollToBottom && messages.isNotEmpty()) {
                suppressKeyboardHide = true
                listState.animateScrollToItem(messages.size - 1)
                suppressKeyboardHide = false
            }
        }
    }

    // 阅后即焚：防截屏并倒计时，结束后关闭预览
    LaunchedEffect(showBurnViewer) {
        // Any Context that is not an Activity makes the window calls no-ops. While a burn message
        // is shown, FLAG_SECURE blocks screenshots and screen recording of the window. The loop
        // sets 10, 9, … 1 with one-second waits, so the viewer stays open about ten seconds unless
        // the user backs out earlier.
        val activity = context as? Activity
        if (showBurnViewer == null) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            return@LaunchedEffect
        }
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        for (i in 10 downTo 1) {
            burnCountdown = i
            delay(1000)
        }
        // The message is captured before showBurnViewer is cleared, because clearing it changes
        // this effect's key and cancels this coroutine at its next suspension. The read-marking
        // therefore runs in the screen's own scope, which outlives the cancelled effect.
        val messageToSend = showBurnViewer
        showBurnViewer = null
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (messageToSend != null) {
            scope.launch {
                repository.markBurnMessageRead(messageToSend.id)
                loadMessages(false)
            }
        }
    }

    // Separate from the burn countdown: the burned-image placeholder also keeps FLAG_SECURE set
    // while it is open, and the flag is cleared when the placeholder closes.
    LaunchedEffect(burnedPreviewMessage) {
        val activity = context as? Activity
        if (burnedPreviewMessage != null) {
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // Entry sequence for a chat. It marks the chat read, loads local messages, publishes them to
    // the per-chat flow, and clears the loading spinner before any server work. The collector runs
    // in a child coroutine, so the server fetch below proceeds alongside it. The whole effect,
    // collector included, is cancelled when chat.id changes.
    LaunchedEffect(chat.id) {
        MessagePollingService.markChatAsReadAndSync(chat.id, false)
        val initialMessages = repository.getMessagesByChatId(chat.id)
        MessagePollingService.initChatMessageFlow(chat.id, initialMessages)

        isLoading = false
        launch {
            MessagePollingService.getChatMessagesFlow(chat.id).collect { list ->
                messages = list.toDomainList()
                // Empty emissions neither scroll nor clear isInitialLoad, so the no-animation jump
                // waits for the first list that actually has messages.
                if (list.isNotEmpty()) {
                    if (isInitialLoad) {
                        // The first non-empty emission jumps to the end with no animation. Later
                        // emissions animate only when the user was already within the last two
                        // items, so reading older messages is not interrupted. The animation runs in
                        // its own coroutine: another scroll (the keyboard's, the user's) interrupts it
                        // by cancelling its job, which must not end this collector.
                        listState.scrollToItem(list.size - 1)
                        isInitialLoad = false
                    } else if (isAtBottom) {
                        launch { listState.animateScrollToItem(list.size - 1) }
                    }
                }
            }
        }

        // WebSocket 不在线时从服务器拉取消息
        if (chat.id.isEmpty() || WebSocketManager.getInstance().isOnline()) return@LaunchedEffect
        val result = UserRepository.listMessages(chat.id)
        if (result !is Result.Success) return@LaunchedEffect
        repository.deduplicateAndInsert(result.data, chat.id)
        val refreshedMessages = repository.getMessagesByChatId(chat.id)
        MessagePollingService.initChatMessageFlow(chat.id, refreshedMessages)
    }

    // 监听 clearEvent 来清空消息列表
    LaunchedEffect(Unit) {
        // Listens for the repository's clear events for as long as the screen is composed. Events
        // for other chats are ignored. Emptying messages here does not republish the flow; a later
        // emission for this chat refills the list.
        repository.clearEvent.collect { clearedChatId ->
            if (clearedChatId == chat.id) {
                messages = emptyList()
            }
        }
    }

    // 从网站配置获取阅后即焚开关
    LaunchedEffect(Unit) {
        // The burn feature stays enabled (the initial true) unless the config loads and says
        // otherwise. A failed call or a result that is not a WebsiteConfig leaves it unchanged.
        val result = UserRepository.getWebsiteConfig()
        if (result is Result.Success) {
            val config = result.data as? WebsiteConfig
            if (config != null) {
                canBurnMessage = config.burnMessageEnabled
            }
        }
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFEDEDED)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                ChatDetailTopBarContent(
                    chat = chat,
                    friendStatus = onlineStatusState,
                    isMultiSelectMode = isMultiSelectModeState,
                    selectedMessages = selectedMessageIdsState,
                    onForwardMulti = onForwardMulti,
                    localRepo = repository,
                    context = context,
                    messages = messagesState,
                    scope = scope,
                    onBack = onBack,
                    onFriendDetail = onFriendDetail
                )
            }

            // One remembered interaction source with no indication lets a tap on the list area
            // hide the keyboard without showing a ripple.
            val interactionSource = remember { MutableInteractionSource() }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(16.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) { keyboardController?.hide() },
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Rows are keyed by message id, so per-row remembered state (menu, voice playback,
                // image error) follows its message when items are inserted. A temporary message
                // and its server replacement have different ids, so the swap shows up as a removal
                // plus an insertion. ChatDetailItemContent takes all shared holders, and its
                // result is invoked with this item scope and the row index.
                itemsIndexed(messages, key = { _, item -> item.id }) { index, _ ->
                    ChatDetailItemContent(
                        messages, messagesState, chat, onForward, keyboardController,
                        onFriendDetail, onGroupDetail, onPostDetail, scope,
                        selectedMessageIdsState, isMultiSelectModeState, showImageViewerState,
                        showBurnViewerState, burnCountdownState, burnedPreviewMessageState,
                        repository, context, quoteMessageState, inputTextState, listState,
                        isInitialLoadState, isLoadingState, suppressKeyboardHideState
                    )(this, index)
                }
                // The spinner is an extra item after the messages, so it appears at the list's end
                // rather than over it.
                if (isLoading == true) {
                    item {
                        CircularProgressIndicator()
                    }
                }
            }

            // 先把临时消息写入本地并显示，再在后台发送；返回临时消息
            fun optimisticSend(
                chatId: String,
                content: String,
                type: String = "text",
                burnAfterRead: Boolean = false,
                sendAction: suspend () -> Result<ChatMessageDTO>
            ): Result<ChatMessageDTO> {
                // Shows a send at once and finishes it in the background. The temporary message
                // goes to the flow, the database and the chat preview, then sendAction runs. The
                // caller gets back a Success carrying the temporary id right away, never the
                // server's result; the outcome reaches the UI only through the flow updates below.
                repository.unmarkChatCleared(chatId)
                // The id is the current milliseconds plus the last three digits of nanoTime. For
                // example, millis 5000 and a nanoTime ending in 123427 give "temp_5000_427", so
                // two sends within the same millisecond still get different ids unless those three
                // digits match.
                val tempId = "temp_${System.currentTimeMillis()}_${System.nanoTime() % 1000}"
                val now = TimeFormat.nowString()
                // The sender fields fall back to "" when SessionManager has no value. The literal
                // "UPLOADING" status is also what the failure handlers below test for.
                val tempMsg = LocalMessage(
                    tempId,
                    chatId,
                    SessionManager.getUserId() ?: "",
                    SessionManager.getName() ?: "",
                    SessionManager.getAvatar() ?: "",
                    content,
                    type,
                    now,
                    isBurnAfterRead = burnAfterRead,
                    isSelf = true,
                    uploadStatus = "UPLOADING"
                )
                // Everything from here runs in the screen's scope after optimisticSend has
                // returned. Appending to the flow before the database write makes the bubble
                // appear without waiting for storage.
                scope.launch {
                    MessagePollingService.appendMessageToFlow(chatId, tempMsg)
                    repository.insertMessage(tempMsg)
                    // Pre-send preview. For example, a 120-character text shows its first 50
                    // characters, and a voice send shows the voice placeholder instead of its
                    // "url|seconds" content.
                    val preview = when (type) {
                        "image" -> "[图片]"
                        "video" -> "[视频]"
                        "voice" -> "[语音]"
                        else -> content.take(50)
                    }
                    repository.updateChatLastMessage(chatId, preview, now, 0)
                    when (val result = sendAction()) {
                        is Result.Success -> {
                            val dto = result.data
                            val serverMsg = dto.toLocalMessage(chatId)
                            // The server copy is added before the temporary one is deleted, so
                            // there is a moment with both in the list but never one with neither.
                            // After that, the preview is rewritten from the DTO with the server's
                            // send_time.
                            MessagePollingService.appendMessageToFlow(chatId, serverMsg)
                            try {
                                repository.insertMessage(serverMsg)
                                repository.physicalDeleteMessageById(tempId)
                                MessagePollingService.removeMessageFromFlow(chatId, tempId)
                                repository.updateChatLastMessage(chatId, formatPrivatePreview(dto), dto.send_time, 0)
                            } catch (e: Exception) {
                                MessagePollingService.removeMessageFromFlow(chatId, serverMsg.messageId)
                                repository.updateMessageUploadFailed(tempId, e.message ?: "数据库保存失败")
                                MessagePollingService.updateMessageInFlow(chatId, tempId) { msg ->
                                    if (msg.messageId == tempId || msg.uploadStatus == "UPLOADING") {
                                        msg.copy(uploadStatus = "FAILED", uploadFailReason = e.message ?: "数据库保存失败")
                                    } else {
                                        msg
                                    }
                                }
                            }
                        }
                        is Result.Error -> {
                            // The temporary row is first marked failed with the server's message
                            // as the reason, whatever that message says.
                            repository.updateMessageUploadFailed(tempId, result.message)
                            // A peer's refusal is the blocked state the message item shows, with the
                            // server's text as its hint.
                            val blocked = result.message.contains("被对方拒收")
                            if (blocked) repository.insertMessage(tempMsg.copy(uploadStatus = "FAILED",
                                uploadFailReason = result.message, isBlocked = true, blockHint = result.message))
                            // The flow copy gets the same failure fields. blockHint is set only
                            // when blocked, and otherwise reset to "".
                            MessagePollingService.updateMessageInFlow(chatId, tempId) { msg ->
                                if (msg.messageId == tempId || msg.uploadStatus == "UPLOADING") {
                                    msg.copy(uploadStatus = "FAILED", uploadFailReason = result.message,
                                        isBlocked = blocked, blockHint = if (blocked) result.message else "")
                                } else {
                                    msg
                                }
                            }
                        }
                    }
                }
                // The DTO describes the temporary message: it carries tempId and the local send
                // time, not anything the server assigned.
                return Result.Success(
                    ChatMessageDTO(
                        tempId,
                        chatId,
                        content,
                        type,
                        SessionManager.getUserId() ?: "",
                        SessionManager.getName() ?: "",
                        SessionManager.getAvatar() ?: "",
                        now,
                        true
                    )
                )
            }

            // Arguments are positional. In order: the chat id; the quote state and its setter; a
            // refresh callback; text, image, video and voice senders; a second image sender; the
            // list state; inputText twice and its setter; then the named membership and burn
            // settings. The two image senders differ only in the last argument passed to
            // startImageUpload.
            ChatInputBar(
                chat.id,
                quoteMessage,
                { quoteMessage = it },
                { loadMessages(true) },
                { chatId, content, quoteId ->
                    optimisticSend(chatId, content) {
                        // The input bar passes "" when nothing is quoted; only a real id takes the
                        // quote call.
                        sendChatMessage(chatId, content, quoteId.ifEmpty { null })
                    }
                },
                // Images and videos go through the upload managers, which insert the placeholder,
                // upload with progress and then send the server URL.
                { chatId, path ->
                    ImageUploadManager.getInstance().startImageUpload(context, File(path), chatId, false, false)
                    // Success is returned as soon as the upload has been started. Its outcome is
                    // not awaited here and reaches the list through whatever the upload manager
                    // publishes.
                    Result.Success(Unit)
                },
                { chatId, videoPath, coverPath ->
                    VideoUploadManager.getInstance().startVideoUpload(
                        context, File(videoPath), coverPath.ifEmpty { null }?.let { File(it) }, 0, chatId, false
                    )
                    Result.Success(Unit)
                },
                { chatId, url, duration ->
                    // Voice content is "url|seconds", the form the voice bubble reads.
                    optimisticSend(chatId, "$url|$duration", "voice") {
                        UserRepository.sendMessage(chatId, "$url|$duration", "voice", false)
                    }
                },
                { chatId, path ->
                    ImageUploadManager.getInstance().startImageUpload(context, File(path), chatId, false, true)
                    Result.Success(Unit)
                },
                listState,
                inputText,
                inputText,
                { inputText = it },
                peerIsMember = isOtherUserMember,
                onMemberDialogDismiss = { onGoMembership() },
                burnMessageEnabled = canBurnMessage
            )
        }

        // Drawn after the Column inside the same Surface, so it sits over the whole chat. Because
        // the BackHandler is composed only while the viewer is open, back closes the viewer
        // instead of leaving the screen.
        if (showImageViewer != null) {
            BackHandler { showImageViewer = null }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                if (showImageViewer!!.type == MessageType.IMAGE) {
                    AsyncImage(
                        model = showImageViewer!!.content,
                        contentDescription = "图片预览",
                        modifier = Modifier.fillMaxSize().clickable { showImageViewer = null }
                    )
                    IconButton(
                        onClick = { showImageViewer = null },
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(12.dp)
                            .size(40.dp)
                            .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
                    }
                    // Burn-after-read images never get a save button in this viewer.
                    if (!showImageViewer!!.isBurnAfterRead) {
                        IconButton(
                            onClick = {
                                scope.launch {
                                    // Checked again inside the coroutine because the viewer can be
                                    // closed between the tap and the moment the coroutine starts.
                                    if (showImageViewer == null) return@launch
                                    saveImagePreview(context, showImageViewerState)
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
                } else if (showImageViewer!!.type == MessageType.VIDEO) {
                    // These states are remembered inside the video branch, so they start over each
                    // time the branch enters composition, including every time a video is opened
                    // again.
                    var localVideoPath by remember { mutableStateOf<String?>(null) }
                    var isVideoLoading by remember { mutableStateOf(true) }
                    var isPlaying by remember { mutableStateOf(false) }
                    var currentPosition by remember { mutableStateOf(0L) }
                    var duration by remember { mutableStateOf(0L) }
                    var isDragging by remember { mutableStateOf(false) }
                    val videoController = remember { VideoPlayerController() }
                    val videoRepo = remember { LocalMessageRepository.getInstance(context) }

                    // 从组合 URL 中提取视频 URL
                    val videoUrl = showImageViewer!!.content.substringBefore("|")

                    // 预加载视频到本地
                    LaunchedEffect(showImageViewer!!.id) {
                        // A null cached path means the player streams the remote URL. The content
                        // keeps the video URL before the first "|", so "v.mp4|t.jpg" plays
                        // "v.mp4", while MessageItem reads "t.jpg" from the same string as the
                        // thumbnail.
                        localVideoPath = videoRepo.getCachedVideoPath(videoUrl)
                        isVideoLoading = false
                    }

                    if (isVideoLoading) {
                        CircularProgressIndicator(color = Color.White)
                    } else {
                        // 有本地缓存时优先播放本地文件
                        val videoUri = if (localVideoPath != null) {
                            Uri.fromFile(File(localVideoPath!!)).toString()
                        } else {
                            videoUrl
                        }

                        Box(modifier = Modifier.fillMaxSize()) {
                            VideoPlayer(
                                videoUrl = videoUri,
                                modifier = Modifier.fillMaxSize(),
                                autoPlay = true,
                                controller = videoController,
                                onPlayingChanged = { isPlaying = it },
                                onDurationChanged = { d -> duration = d },
                                onPositionChanged = { p ->
                                    if (!isDragging) {
                                        // Player position reports are dropped while the slider is
                                        // being dragged, so the thumb stays where the user holds
                                        // it.
                                        currentPosition = p
                                    }
                                }
                            )
                            IconButton(
                                onClick = { showImageViewer = null },
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .padding(12.dp)
                                    .size(40.dp)
                                    .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                            ) {
                                Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
                            }

                            // The play button appears only after the player has reported a
                            // positive duration, so nothing is drawn in the center before playback
                            // is ready.
                            if (isPlaying) {
                                IconButton(
                                    onClick = {
                                        videoController.pause()
                                        isPlaying = false
                                    },
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .size(56.dp)
                                        .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                                ) {
                                    Icon(Icons.Default.Pause, contentDescription = "暂停", tint = Color.White)
                                }
                            } else if (duration > 0L) {
                                IconButton(
                                    onClick = {
                                        videoController.play()
                                        isPlaying = true
                                    },
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .size(56.dp)
                                        .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                                ) {
                                    Icon(Icons.Default.PlayArrow, contentDescription = "播放", tint = Color.White)
                                }
                            }

                            // The bar appears only once the duration is known, which also keeps
                            // the slider's division away from a zero duration.
                            if (duration > 0L) {
                                Column(
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .fillMaxWidth()
                                        .background(Color.Black.copy(alpha = 0.6f))
                                        .padding(horizontal = 16.dp, vertical = 8.dp)
                                ) {
                                    if (!showImageViewer!!.isBurnAfterRead) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.End
                                        ) {
                                            IconButton(
                                                onClick = {
                                                    scope.launch { saveVideo(videoUrl, context) }
                                                },
                                                modifier = Modifier
                                                    .size(40.dp)
                                                    .background(Color.White.copy(alpha = 0.15f), CircleShape)
                                            ) {
                                                Icon(Icons.Default.Download, contentDescription = "保存", tint = Color.White)
                                            }
                                        }
                                    }
                                    Slider(
                                        value = if (duration > 0L) {
                                            // With position 15000 and duration 60000 the slider
                                            // sits at 0.25.
                                            currentPosition.toFloat() / duration
                                        } else 0f,
                                        onValueChange = { value ->
                                            isDragging = true
                                            currentPosition = (value * duration).toLong()
                                        },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(24.dp),
                                        onValueChangeFinished = {
                                            videoController.seekTo((currentPosition.toFloat() / duration * duration).toLong())
                                            isDragging = false
                                            if (!isPlaying) {
                                                videoController.play()
                                                isPlaying = true
                                            }
                                        },
                                        colors = SliderDefaults.colors(
                                            thumbColor = Color.White,
                                            activeTrackColor = Color(0xFF07C160),
                                            inactiveTrackColor = Color(0xFF666666)
                                        )
                                    )
                                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                        Text(formatVideoTime(currentPosition), color = Color.White, fontSize = 12.sp)
                                        Text(formatVideoTime(duration), color = Color.White, fontSize = 12.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Back ends a burn view early, with the same read-marking and reload as the countdown's
        // end. Clearing showBurnViewer restarts the countdown effect with null, which cancels the
        // countdown and clears FLAG_SECURE.
        if (showBurnViewer != null) {
            BackHandler {
                val message = showBurnViewer
                showBurnViewer = null
                if (message != null) {
                    scope.launch {
                        repository.markBurnMessageRead(message.id)
                        loadMessages(false)
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // The message content is loaded as the image source. This viewer has no save or
                // close buttons, so back and the countdown are the only ways out.
                AsyncImage(
                    model = showBurnViewer!!.content,
                    contentDescription = "闪图图片",
                    modifier = Modifier.fillMaxSize()
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 20.dp, bottom = 48.dp)
                ) {
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color.Black.copy(alpha = 0.6f)
                    ) {
                        // Shows the current countdown, for example "7s", updated once a second by
                        // the burn effect.
                        Text(
                            text = "${burnCountdown}s",
                            color = Color.White,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                }
            }
        }

        // Shown for a burn image that is already burned. It draws a fixed drawable rather than the
        // message's content, and a tap anywhere or back closes it.
        if (burnedPreviewMessage != null) {
            BackHandler { burnedPreviewMessage = null }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = { burnedPreviewMessage = null })
                    },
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
 * Shared-state version for code outside this composable that holds the screen's MutableState
 * holders instead of its local variables. Like the local version, it republishes the stored list
 * to MessagePollingService rather than writing messages, so the visible list changes through the
 * screen's flow collector.
 */
fun loadMessages(
    coroutineScope: CoroutineScope,
    chat: Chat,
    localRepo: LocalMessageRepository,
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    suppressKeyboardHide: MutableState<Boolean>,
    scrollToBottom: Boolean = false
) {
    coroutineScope.launch {
        // The spinner is raised only before the first non-empty load; later reloads refresh
        // silently.
        if (isInitialLoad.value) isLoading.value = true
        try {
            if (chat.id.isNotEmpty()) {
                val loaded = localRepo.getMessagesByChatId(chat.id)
                MessagePollingService.initChatMessageFlow(chat.id, loaded) // 初始化消息流状态
            }
        } catch (e: Exception) { e.printStackTrace() }
        isLoading.value = false
        if (scrollToBottom && messages.value.isNotEmpty()) {
            // 滚动期间暂停键盘收起处理
            suppressKeyboardHide.value = true

            // The scroll target is read after this 50 ms wait, so a flow update that reaches
            // messages in that window is included in the scroll.
            kotlinx.coroutines.delay(50)
            listState.animateScrollToItem(messages.value.size - 1)

            // 等待这次自己触发的滑动结束
            kotlinx.coroutines.delay(350)
            suppressKeyboardHide.value = false
        }
    }
}

/**
 * Starts a burn view from code that holds the shared holders. The server is told the message was
 * viewed in a separate coroutine whose result is ignored. The message state and the 10-second
 * countdown are set at once, without waiting for that call.
 */
fun kotlinx.coroutines.CoroutineScope.startBurnView(
    burningMessage: MutableState<Message?>,
    burnCountdown: MutableState<Int>,
    message: Message
) {
    launch {
        UserRepository.markBurnMessageViewed(message.id)
    }
    burningMessage.value = message
    burnCountdown.value = 10
}

/**
 * Jumps without animation to the last message when this is the first load or new messages are
 * flagged, and ends the initial-load phase. It does not reset hasNewMessages.
 */
private suspend fun handleScrollToBottom(
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    hasNewMessages: MutableState<Boolean>,
    messages: MutableState<List<Message>>
) {
    if (isInitialLoad.value || hasNewMessages.value) {
        val targetIndex = messages.value.size - 1
        listState.scrollToItem(targetIndex)
        if (isInitialLoad.value) isInitialLoad.value = false
    }
}

/**
 * Draws one message row. Checks run in order, each returning early: recalled notice, system line,
 * blocked bubble, then the normal layout. In the normal layout, the body is chosen by type, except
 * images and videos that are uploading or failed, which show a local preview instead. A long press
 * on a body opens a centered action menu; in multi-select mode, taps toggle selection instead of
 * opening media or cards.
 */
@Composable
fun MessageItem(
    message: Message,
    selfName: String,
    otherName: String,
    onMediaClick: (Message) -> Unit = {},
    onBurnImageClick: (Message) -> Unit = {},
    onBurnedImageClick: (Message) -> Unit = {},
    onMessageLongClick: (Message) -> Unit = {},
    onCopy: () -> Unit = {},
    onForward: () -> Unit = {},
    onRecall: () -> Unit = {},
    onMultiSelect: () -> Unit = {},
    onQuote: () -> Unit = {},
    onDelete: () -> Unit = {},
    onReEdit: (String) -> Unit = {},
    onRetryUpload: (Message) -> Unit = {},
    onReplyClick: (Message) -> Unit = {},
    isSelected: Boolean = false,
    isMultiSelectMode: Boolean = false,
    onSelectToggle: () -> Unit = {},
    onFriendDetail: (User, String) -> Unit = { _, _ -> },  // 点击名片跳转好友详情
    onGroupDetail: (String) -> Unit = {},  // 点击群名片跳转群详情
    onPostDetail: (String) -> Unit = {},  // 点击帖子分享卡片跳转详情
    scope: kotlinx.coroutines.CoroutineScope? = null
) {
    val defaultScope = rememberCoroutineScope()
    // remember has no key, so the scope chosen on first composition stays in use even if a
    // different scope is passed later.
    val itemScope = remember { scope ?: defaultScope }  // 使用传入的scope或创建新的
    var showMenu by remember { mutableStateOf(false) }  // 控制长按菜单显示
    // A message counts as the user's own if its sender id matches the session user or its isSelf
    // flag is set. Temporary sends always have isSelf set.
    val isSelf = message.senderId == SessionManager.getUserId() || message.isSelf
    val context = LocalContext.current

    // 撤回消息：居中灰色提示，自己的文字消息仅 3 分钟内显示"重新编辑"
    if (message.isRecalled) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("该消息已被撤回", color = Color(0xFF999999), fontSize = 12.sp)
            if (isSelf) {
                // 自己撤回：仅3分钟内可点击"重新编辑"
                val recalledTime = TimeFormat.parseTime(message.recalledAt.ifEmpty { message.sendTime })
                // The recall time falls back to sendTime when recalledAt is empty, and an
                // unparseable time hides the option. Three minutes is 180000 ms: a text recalled
                // 120000 ms ago still shows "重新编辑" (re-edit), but not at 200000 ms. The check runs
                // when the row composes. Re-edit hands back recalledContent, or the current
                // content if that is empty.
                if (recalledTime != null && (System.currentTimeMillis() - recalledTime.time) <= 3 * 60 * 1000L && message.type == MessageType.TEXT) {
                    Text(" 重新编辑", color = Color(0xFF07C160), fontSize = 12.sp,
                        modifier = Modifier.clickable { onReEdit(message.recalledContent.ifEmpty { message.content }) })
                }
            }
        }
        return
    }
    // System messages are a centered grey line with no avatar, menu or selection box.
    if (message.type == MessageType.SYSTEM) {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(message.content, color = Color(0xFF999999), fontSize = 12.sp) }
        return
    }

    // 拉黑提示：气泡旁显示发送失败图标，下方灰色提示文字
    if (message.isBlocked) {
        // A blocked message always renders its content as a plain text bubble, whatever its type,
        // with a red error icon on the side facing the screen center and blockHint underneath.
        // This branch has no long-press menu.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // 多选模式：左侧勾选框
            if (isMultiSelectMode) {
                Box(modifier = Modifier.size(24.dp).clickable { onSelectToggle() }, contentAlignment = Alignment.Center) {
                    CircularCheckBox(isSelected) }
            }
            // In multi-select mode, tapping anywhere in the row toggles the message's selection.
            Row(modifier = Modifier.weight(1f).then(
                    if (isMultiSelectMode) Modifier.pointerInput(message.id) { detectTapGestures(onTap = { onSelectToggle() }) } else Modifier),
                horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // 非自己消息：头像在消息左侧
                if (!isSelf) {
                    NetworkAvatar(message.senderAvatar, message.senderName.ifEmpty { otherName }, 36,
                        Modifier.padding(top = 4.dp).then(
                            if (isMultiSelectMode) Modifier.pointerInput(message.id) { detectTapGestures(onTap = { onSelectToggle() }) }
                            else Modifier.clickable { openSenderDetail(message, onFriendDetail, otherName) }))
                }
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically) {
                        if (isSelf) {
                            Icon(Icons.Filled.Error, contentDescription = "发送失败",
                                modifier = Modifier.size(16.dp).padding(end = 4.dp), tint = Color(0xFFFF3B30))
                        }
                        Surface(shape = if (isSelf) RoundedCornerShape(16.dp, 16.dp, 0.dp, 16.dp) else RoundedCornerShape(16.dp, 16.dp, 16.dp, 0.dp),
                            color = if (isSelf) Color(0xFF95EC69) else Color.White) {
                            Text(message.content, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                color = Color.Black, fontSize = 15.sp)
                        }
                        if (!isSelf) {
                            Icon(Icons.Filled.Error, contentDescription = "发送失败",
                                modifier = Modifier.size(16.dp).padding(start = 4.dp), tint = Color(0xFFFF3B30))
                        }
                    }
                    Text(message.blockHint, color = Color(0xFF999999), fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        textAlign = if (isSelf) TextAlign.End else TextAlign.Start)
                }
            }
            // 自己消息：头像在右侧
            if (isSelf) { NetworkAvatar(message.senderAvatar, selfName, 36, Modifier.padding(top = 4.dp)) }
        }
        return
    }

    // Adds an 8 dp gap only on the side facing the avatar. Image and card bodies use it, while the
    // video, voice and text bodies use a symmetric 8 dp horizontal padding instead.
    val bubblePadding = Modifier.padding(start = if (isSelf) 8.dp else 0.dp, end = if (isSelf) 0.dp else 8.dp)
    // Only in multi-select mode does a tap anywhere on the row's padding or empty space toggle
    // selection.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).then(
            if (isMultiSelectMode) Modifier.pointerInput(Unit) { detectTapGestures(onTap = { onSelectToggle() }) } else Modifier),
        verticalAlignment = Alignment.Top) {
        // 多选模式：左侧勾选框
        if (isMultiSelectMode) {
            Box(modifier = Modifier.size(24.dp).clickable { onSelectToggle() }, contentAlignment = Alignment.Center) {
                CircularCheckBox(isSelected) }
            Spacer(modifier = Modifier.width(8.dp))
        }
        // The weighted spacer takes all free width, pushing the user's own bubbles and avatar to
        // the right edge.
        if (isSelf) { Spacer(modifier = Modifier.weight(1f)) }
        // 非自己消息：头像在消息左侧
        if (!isSelf) {
            NetworkAvatar(message.senderAvatar, message.senderName.ifEmpty { otherName }, 36,
                Modifier.padding(top = 4.dp).then(
                    if (isMultiSelectMode) Modifier.pointerInput(message.id) { detectTapGestures(onTap = { onSelectToggle() }) }
                    else Modifier.clickable { openSenderDetail(message, onFriendDetail, otherName) }))
            Spacer(modifier = Modifier.width(8.dp))
        }
        // Every body is held to at most 280 dp wide and aligned toward its sender's side.
        Column(modifier = Modifier.widthIn(max = 280.dp).then(
                if (isMultiSelectMode) Modifier.pointerInput(message.id) { detectTapGestures(onTap = { onSelectToggle() }) } else Modifier),
            horizontalAlignment = if (isSelf) Alignment.End else Alignment.Start) {
            val uploadStatus = message.uploadStatus
            val isUploading = uploadStatus == UploadStatus.UPLOADING
            val isUploadFailed = uploadStatus == UploadStatus.FAILED
            // Normal rendering applies unless the message is an image or video in UPLOADING or
            // FAILED state. For example, a FAILED text still renders as a text bubble, while an
            // UPLOADING image goes to the local-preview branch below.
            if ((!isUploading && !isUploadFailed) || (message.type != MessageType.IMAGE && message.type != MessageType.VIDEO)) {
                // 消息主体内容 - 卡片消息使用专属渲染器
                when (message.type) {
                    MessageType.IMAGE -> {
                        // This exact content marks an image flagged as a violation. The
                        // placeholder replaces the image, but a tap still goes to onMediaClick.
                        if (message.content == "[图片违规]") {
                            Surface(
                                modifier = bubblePadding.width(126.dp).aspectRatio(1f).pointerInput(isMultiSelectMode) {
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = { if (isMultiSelectMode) onSelectToggle() else onMediaClick(message) })
                                },
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFFF5F5F5)
                            ) {
                                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                        Image(painterResource(R.drawable.tupian_weigui), contentDescription = "图片违规",
                                            modifier = Modifier.size(48.dp))
                                        Spacer(modifier = Modifier.height(4.dp))
                                        Text("图片违规", color = Color(0xFF999999), fontSize = 12.sp)
                                    }
                                }
                            }
                        } else if (message.isBurnAfterRead && message.isBurned) {
                            Surface(
                                modifier = bubblePadding.width(108.dp).aspectRatio(1f).pointerInput(isMultiSelectMode) {
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = { if (isMultiSelectMode) onSelectToggle() else onBurnedImageClick(message) })
                                },
                                shape = RoundedCornerShape(12.dp),
                                color = if (isSelf) Color(0xFF95EC69) else Color.White
                            ) {
                                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Text("已焚毁", color = Color(0xFF999999), fontSize = 12.sp)
                                }
                            }
                        } else if (message.isBurnAfterRead) {
                            Surface(
                                modifier = bubblePadding.width(108.dp).aspectRatio(1f).pointerInput(isMultiSelectMode) {
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = { if (isMultiSelectMode) onSelectToggle() else onBurnImageClick(message) })
                                },
                                shape = RoundedCornerShape(12.dp),
                                color = if (isSelf) Color(0xFF95EC69) else Color.White
                            ) {
                                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Text("阅后即焚", color = Color(0xFF999999), fontSize = 12.sp)
                                }
                            }
                        } else {
                            Surface(
                                modifier = bubblePadding.width(126.dp).aspectRatio(1f).pointerInput(isMultiSelectMode) {
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = { if (isMultiSelectMode) onSelectToggle() else onMediaClick(message) })
                                },
                                shape = RoundedCornerShape(12.dp),
                                color = Color.Transparent
                            ) {
                                // Remembered per row, so once loading fails the row keeps the
                                // violation placeholder until it leaves composition.
                                var imageError by remember { mutableStateOf(false) }
                                // 图片加载失败时按违规图片展示
                                if (imageError) {
                                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                            Image(painterResource(R.drawable.tupian_weigui), contentDescription = "图片违规",
                                                modifier = Modifier.size(48.dp))
                                            Spacer(modifier = Modifier.height(4.dp))
                                            Text("图片违规", color = Color(0xFF999999), fontSize = 12.sp)
                                        }
                                    }
                                } else {
                                    AsyncImage(
                                        model = message.content,
                                        contentDescription = "图片",
                                        modifier = Modifier.fillMaxSize(),
                                        onState = { state -> if (state is AsyncImagePainter.State.Error) imageError = true },
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            }
                        }
                    }
                    MessageType.VIDEO -> {
                        // The content is "videoUrl|thumbnailUrl". For example, "v.mp4|t.jpg" gives
                        // thumbnail "t.jpg". Content with no "|" gives an empty thumbnail, leaving
                        // a plain black square with no play icon.
                        val isVideoViolation = message.content == "[视频违规]"
                        val parts = message.content.split("|")
                        val thumbnailUrl = parts.getOrNull(1) ?: ""
                        Surface(
                            modifier = Modifier.padding(horizontal = 8.dp).width(126.dp).pointerInput(isMultiSelectMode) {
                                detectTapGestures(
                                    onLongPress = { if (!message.isRecalled) showMenu = true },
                                    onTap = { if (isMultiSelectMode) onSelectToggle() else onMediaClick(message) })
                            },
                            shape = RoundedCornerShape(12.dp),
                            color = Color.Black
                        ) {
                            if (isVideoViolation) {
                                Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                        Image(painterResource(R.drawable.shipin_weigui), contentDescription = "视频违规",
                                            modifier = Modifier.size(48.dp))
                                        Spacer(modifier = Modifier.height(4.dp))
                                        Text("视频违规", color = Color.White, fontSize = 12.sp)
                                    }
                                }
                            } else {
                                // Set when the thumbnail fails to load, after which the tile shows
                                // the violation placeholder. It is remembered per row like
                                // imageError.
                                var videoError by remember { mutableStateOf(false) }
                                Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
                                    // 缩略图加载失败时按违规视频展示
                                    if (videoError) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                            Image(painterResource(R.drawable.shipin_weigui), contentDescription = "视频违规",
                                                modifier = Modifier.size(48.dp))
                                            Spacer(modifier = Modifier.height(4.dp))
                                            Text("视频违规", color = Color.White, fontSize = 12.sp)
                                        }
                                    } else if (thumbnailUrl.isNotEmpty()) {
                                        AsyncImage(
                                            model = thumbnailUrl,
                                            contentDescription = "视频缩略图",
                                            modifier = Modifier.fillMaxSize(),
                                            onState = { state -> if (state is AsyncImagePainter.State.Error) videoError = true },
                                            contentScale = ContentScale.Crop
                                        )
                                        // The play icon is drawn only when a thumbnail is present,
                                        // on top of it in the centered Box.
                                        Icon(painterResource(android.R.drawable.ic_media_play), contentDescription = "播放",
                                            modifier = Modifier.size(48.dp), tint = Color.White)
                                    }
                                }
                            }
                        }
                    }
                    MessageType.VOICE -> {
                        // "u|7" gives url "u" and 7 seconds. A missing or non-numeric second part
                        // gives a duration of 0.
                        val parts = message.content.split("|")
                        val voiceUrl = parts.getOrNull(0) ?: ""
                        // Duration also sets the bubble width at 4 dp per second over a 120 dp
                        // base. For example, 7 seconds gives 148 dp, and anything from 30 seconds
                        // up is held at 240 dp, because 30 × 4 + 120 = 240.
                        val duration = parts.getOrNull(1)?.toIntOrNull() ?: 0
                        // Playback state is remembered per row, so a row knows only about its own
                        // playback; togglePlay updates it from the player's callbacks.
                        val isPlaying = remember { mutableStateOf(false) }
                        val playProgress = remember { mutableStateOf(0) }
                        val voiceScope = rememberCoroutineScope()
                        val localRepo = remember { LocalMessageRepository.getInstance(context) }
                        // 语音条宽度随时长增长，最宽 240dp
                        Surface(
                            modifier = Modifier.padding(horizontal = 8.dp).width((duration * 4 + 120).dp.coerceAtMost(240.dp))
                                .height(40.dp).pointerInput(isMultiSelectMode) {
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = {
                                            if (isMultiSelectMode) onSelectToggle()
                                            else togglePlay(voiceScope, isPlaying, playProgress, localRepo, message, voiceUrl)
                                        })
                                },
                            shape = RoundedCornerShape(20.dp),
                            color = if (isSelf) Color(0xFF95EC69) else Color.White
                        ) {
                            Row(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                if (isPlaying.value) {
                                    VoiceWaveAnimation(if (isSelf) Color.White else Color(0xFF666666))
                                } else {
                                    Icon(painterResource(android.R.drawable.ic_media_play), contentDescription = "播放",
                                        modifier = Modifier.size(20.dp), tint = if (isSelf) Color.White else Color(0xFF666666))
                                }
                                // 播放中显示剩余秒数
                                val seconds = if (isPlaying.value) (duration - playProgress.value).coerceAtLeast(0) else duration
                                // With a duration of 7 and a progress value of 3 this shows 4″.
                                // coerceAtLeast keeps it at 0 if progress passes the duration, and
                                // when not playing the full duration is shown.
                                Text("$seconds\u2033", modifier = Modifier.padding(start = 8.dp), color = Color.Black, fontSize = 14.sp)
                            }
                        }
                    }
                    MessageType.CARD -> {
                        // A card message without cardMessage data renders nothing at all. The
                        // friend-detail lookup runs in itemScope because it is launched as a
                        // coroutine from the tap.
                        val cardMsg = message.cardMessage
                        if (cardMsg != null) {
                            CardMessageBubble(
                                bubblePadding.pointerInput(isMultiSelectMode) {
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = {
                                            if (isMultiSelectMode) onSelectToggle()
                                            else itemScope.launch { openCardFriendDetail(cardMsg, onFriendDetail, context) }
                                        })
                                },
                                cardMsg.userId, cardMsg.name, cardMsg.avatar
                            ) {}
                        }
                    }
                    MessageType.GROUP_CARD -> {
                        val cardMsg = message.cardMessage
                        if (cardMsg != null) {
                            CardMessageBubble(
                                bubblePadding.pointerInput(isMultiSelectMode) {
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = { if (isMultiSelectMode) onSelectToggle() else onGroupDetail(cardMsg.userId) })
                                },
                                cardMsg.userId, cardMsg.name, cardMsg.avatar, "群聊"
                            ) {}
                        }
                    }
                    MessageType.POST_SHARE -> {
                        val cardMsg = message.cardMessage
                        if (cardMsg != null) {
                            CardMessageBubble(
                                bubblePadding.pointerInput(isMultiSelectMode) {
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = { if (isMultiSelectMode) onSelectToggle() else onPostDetail(cardMsg.userId) })
                                },
                                cardMsg.userId, cardMsg.name, cardMsg.avatar, "帖子"
                            ) {}
                        }
                    }
                    MessageType.SYSTEM -> {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                            Text(message.content, color = Color(0xFF999999), fontSize = 12.sp, maxLines = 1)
                        }
                    }
                    else -> {
                        // Covers text and every type without its own branch. A tap does something
                        // only in multi-select mode, so these bubbles open nothing; they respond
                        // only to long press.
                        Surface(
                            modifier = Modifier.padding(horizontal = 8.dp).pointerInput(isMultiSelectMode) {
                                detectTapGestures(
                                    onLongPress = { if (!message.isRecalled) showMenu = true },
                                    onTap = { if (isMultiSelectMode) onSelectToggle() })
                            },
                            shape = if (isSelf) RoundedCornerShape(16.dp, 16.dp, 0.dp, 16.dp) else RoundedCornerShape(16.dp, 16.dp, 16.dp, 0.dp),
                            color = if (isSelf) Color(0xFF95EC69) else Color.White
                        ) {
                            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                                // 引用消息预览
                                if (message.quoteMessage != null) {
                                    Surface(modifier = Modifier.padding(bottom = 8.dp), shape = RoundedCornerShape(4.dp),
                                        color = Color(if (isSelf) 0xFF06AD56 else 0xFFF5F5F5)) {
                                        QuoteMessagePreview(message, isSelf, otherName)
                                    }
                                }
                                Text(message.content, color = Color.Black, fontSize = 16.sp, lineHeight = 22.sp)
                            }
                        }
                    }
                }
            } else {
                // 上传中或上传失败的图片/视频：显示本地预览及进度或重试
                val isImage = message.type == MessageType.IMAGE
                // Images preview from their local image path and videos from their local video
                // path. Videos also prefer the local thumbnail, as the checks below show.
                val localPath = if (isImage) message.localImagePath else message.localVideoPath
                val thumbnailPath = message.localThumbnailPath
                Column(modifier = bubblePadding) {
                    Surface(
                        // 上传中屏蔽点击
                        modifier = Modifier.width(126.dp).aspectRatio(1f)
                            .then(if (isUploading) Modifier.clickable { } else Modifier),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.Black
                    ) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // Preview priority: the video thumbnail, then the image's local file.
                            // Failing those, the drawable placeholder is shown, whether or not a
                            // video has a local path.
                            if (!isImage && thumbnailPath.isNotEmpty()) {
                                AsyncImage(model = thumbnailPath, contentDescription = null, modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop, alpha = 0.85f)
                            } else if (isImage && localPath.isNotEmpty()) {
                                AsyncImage(model = localPath, contentDescription = null, modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop, alpha = 0.85f)
                            } else if (!isImage && localPath.isNotEmpty()) {
                                Image(painterResource(R.drawable.ic_media_image), contentDescription = null,
                                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.6f)
                            } else {
                                Image(painterResource(R.drawable.ic_media_image), contentDescription = null,
                                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.6f)
                            }
                            if (isUploading) {
                                Box(modifier = Modifier.size(60.dp).background(Color(0x80000000), RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                        // uploadProgress is a fraction; for example, 0.42 shows
                                        // "42%".
                                        CircularProgressIndicator(progress = message.uploadProgress, modifier = Modifier.size(28.dp),
                                            color = Color.White, strokeWidth = 3.dp)
                                        Spacer(modifier = Modifier.height(2.dp))
                                        Text("${(message.uploadProgress * 100).toInt()}%", color = Color.White, fontSize = 10.sp)
                                    }
                                }
                            }
                            if (isUploadFailed) {
                                Box(modifier = Modifier.size(60.dp).background(Color(0x80000000), RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                        // Only the small retry icon takes the tap. The rest of a
                                        // failed tile has no click handler.
                                        Icon(painterResource(R.drawable.ic_resend), contentDescription = "重试",
                                            modifier = Modifier.size(24.dp).clickable { onRetryUpload(message) }, tint = Color.White)
                                        Spacer(modifier = Modifier.height(2.dp))
                                        Text("重试", color = Color.White, fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }
                    if (isUploadFailed) {
                        Row(modifier = Modifier.wrapContentWidth().padding(top = 4.dp),
                            horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically) {
                            // Shows the stored failure reason, or a default prompt when the reason
                            // is empty.
                            Text(message.uploadFailReason.ifEmpty { "发送失败，点击重试" }, modifier = Modifier.padding(end = 8.dp),
                                color = Color(0xFFFF3B30), fontSize = 11.sp)
                            // The text shown is "删除" (delete), and tapping it invokes onReplyClick
                            // with this message.
                            Text("删除", modifier = Modifier.clickable { onReplyClick(message) }.padding(horizontal = 8.dp),
                                color = Color(0xFFFF3B30), fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // 自己消息：头像在消息右侧
        if (isSelf) {
            Spacer(modifier = Modifier.width(8.dp))
            NetworkAvatar(message.senderAvatar, selfName, 36, Modifier.padding(top = 4.dp))
        }
    }

    // 长按弹出操作菜单
    if (showMenu) {
        // The popup stays centered on the row's position and is dismissed by an outside tap. The
        // last argument lets the menu close itself after an action.
        Popup(alignment = Alignment.Center, onDismissRequest = { showMenu = false }) {
            MessageActionMenu(
                message,
                onCopy,
                onForward,
                onRecall,
                onMultiSelect,
                onQuote,
                onDelete,
                { showMenu = false }
            )
        }
    }
}

// Message item helpers: state reads and writes, sender lookups, and voice playback toggling.
private fun flagValue(state: MutableState<Boolean>) = state.value
/**
 * Plain reader and writer for a Boolean holder, with no side effects.
 */
private fun setFlagValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Builds a User from the message's sender id, name (the other party's name when empty) and avatar,
 * and always passes "" as the second argument.
 */
internal fun openSenderDetail(message: Message, onReply: (User, String) -> Unit, otherUserName: String) {
    onReply(User(message.senderId, message.senderName.ifEmpty { otherUserName }, message.senderAvatar), "")
}

/**
 * Same User construction as openSenderDetail, handed to the given callback with "" as its second
 * argument.
 */
private fun forwardSenderUser(message: Message, onForward: (User, String) -> Unit, otherUserName: String) {
    onForward(User(message.senderId, message.senderName.ifEmpty { otherUserName }, message.senderAvatar), "")
}

/**
 * Calls the callback with the message and nothing more.
 */
private fun invokeWithMessage(onTransfer: (Message) -> Unit, message: Message) {
    onTransfer(message)
}

/**
 * Accessors for the voice row's playing flag and progress holders, used by togglePlay and its
 * callbacks.
 */
private fun isPlayingValue(state: MutableState<Boolean>) = state.value
private fun setPlayingValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun progressValue(state: MutableState<Int>) = state.value
private fun setProgressValue(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Toggles voice playback for one row. While playing, it stops VoicePlayManager and resets the
 * row's state. Otherwise it fetches or reuses a local copy, marks the row playing, and starts
 * playback with callbacks that update progress and reset the row when playback ends. The playing
 * flag is set only after the download step returns.
 */
private fun togglePlay(
    cs: CoroutineScope,
    isPlayingState: MutableState<Boolean>,
    playProgressState: MutableState<Int>,
    localRepository: LocalMessageRepository,
    message: Message,
    voiceUrl: String
) {
    if (isPlayingValue(isPlayingState)) {
        VoicePlayManager.stop()
        setPlayingValue(isPlayingState, false)
        setProgressValue(playProgressState, 0)
    } else {
        cs.launch {
            // Prefer a locally cached copy of the voice file, fall back to the remote URL
            val localPath = localRepository.downloadVoiceIfNeeded(message.id, voiceUrl)
            // A null local path from the repository means the remote URL is played directly.
            val uri = localPath ?: voiceUrl
            // Progress is reset before the playing flag is raised, so the bubble never shows a
            // stale countdown from an earlier play.
            setProgressValue(playProgressState, 0)
            setPlayingValue(isPlayingState, true)
            VoicePlayManager.play(
                message.id,
                uri,
                { setProgressValue(playProgressState, it) },
                {
                    setPlayingValue(isPlayingState, false)
                    setProgressValue(playProgressState, 0)
                }
            )
        }
    }
}

// State accessors used by the row actions.
internal fun setMultiSelectMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Thin writers over the shared selection and quote holders, so callers change those values without
 * touching the holders' value field directly.
 */
internal fun setSelectedMessages(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
internal fun setQuoteMessage(state: MutableState<QuoteMessage?>, value: QuoteMessage?) { state.value = value }
/**
 * Reads the current preview message from its holder, or null when none is open.
 */
internal fun getPreviewMessage(state: MutableState<Message?>): Message? = state.value
