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
import com.renrorix.chatapp.ui.components.VideoPlayer
import com.renrorix.chatapp.ui.components.VideoPlayerController
import com.renrorix.chatapp.ui.util.TimeFormat
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 私聊会话列表的最后一条消息预览文本
private fun formatPrivatePreview(msg: ChatMessageDTO): String {
    // Types not listed here fall back to the raw message content.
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
    val listState = rememberLazyListState()
    val keyboardController = LocalSoftwareKeyboardController.current

    val repository = remember { LocalMessageRepository.getInstance(context) }

    var messages by remember { mutableStateOf<List<Message>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var showImageViewer by remember { mutableStateOf<Message?>(null) }
    var showBurnViewer by remember { mutableStateOf<Message?>(null) }
    var burnCountdown by remember { mutableStateOf(10) }
    var burnedPreviewMessage by remember { mutableStateOf<Message?>(null) }
    var quoteMessage by remember { mutableStateOf<QuoteMessage?>(null) }
    var isMultiSelectMode by remember { mutableStateOf(false) }
    var selectedMessageIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var inputText by remember { mutableStateOf("") }
    var keyboardVisible by remember { mutableStateOf(false) }
    var isAtBottom by remember { mutableStateOf(true) }
    var isInitialLoad by remember { mutableStateOf(true) }
    var suppressKeyboardHide by remember { mutableStateOf(false) }
    var onlineStatus by remember { mutableStateOf(chat.user.status) }

    // 是否显示阅后即焚功能
    var canBurnMessage by remember { mutableStateOf(true) }

    // 对方用户是否为会员（会员或邀请奖励会员）
    var isOtherUserMember by remember { mutableStateOf(chat.user.isMember || chat.user.inviteRewardMember) }

    // 进入会话时查询对方会员状态
    LaunchedEffect(chat.user.id) {
        // An empty user id skips the lookup. On error, the membership flag keeps the value taken
        // from chat.user.
        if (chat.user.id.isEmpty()) return@LaunchedEffect
        when (val result = UserRepository.getUserById(chat.user.id)) {
            is Result.Success -> {
                val user = result.data
                // The other user counts as a member if either membership flag is set.
                isOtherUserMember = user.is_member || user.invite_reward_member
            }
            is Result.Error -> { /* 保持默认值 */ }
        }
    }

    // 设置当前正在查看的聊天
    DisposableEffect(chat.id) {
        // Polling is told which chat is open, and the value is cleared to null when this screen
        // leaves.
        MessagePollingService.setCurrentViewingChatId(chat.id)
        onDispose { MessagePollingService.setCurrentViewingChatId(null) }
    }

    DisposableEffect(chat.user.id) {
        // Only status updates for this chat's user are applied. The listener is removed on
        // dispose.
        MessagePollingService.setOnlineStatusListener { userId, status ->
            if (userId == chat.user.id) {
                onlineStatus = status
            }
        }
        onDispose { MessagePollingService.setOnlineStatusListener(null) }
    }

    // 追踪用户是否在底部附近
    LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
        val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        val totalItems = listState.layoutInfo.totalItemsCount
        // 判断是否在最后 2 条消息以内
        isAtBottom = if (totalItems != 0) lastVisibleIndex >= totalItems - 2 else true
    }

    // 列表滚动时隐藏键盘（自动滚动到底部期间除外）
    LaunchedEffect(listState.isScrollInProgress) {
        // Only scrolls the user starts hide the keyboard. Automatic scrolls set
        // suppressKeyboardHide first.
        if (listState.isScrollInProgress && !suppressKeyboardHide && keyboardVisible) {
            keyboardController?.hide()
        }
    }

    LaunchedEffect(Unit) {
        // If a message sent by the current user is present, its name and avatar are stored in the
        // session. Otherwise the profile is fetched, and an error leaves the session unchanged.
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
        if (!keyboardVisible || messages.isEmpty()) return@LaunchedEffect
        suppressKeyboardHide = true
        listState.animateScrollToItem(messages.size - 1)
        // Suppression is held for 350 ms so the scroll-to-bottom animation does not trip the
        // effect that hides the keyboard on scroll. Without it, the keyboard would close right
        // after opening.
        delay(350)
        suppressKeyboardHide = false
    }

    // 监听布局变化判断键盘是否可见
    val rootView = LocalView.current
    DisposableEffect(rootView) {
        // IME visibility is worked out again on every layout pass. The listener is removed when
        // the view changes or the screen leaves.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            keyboardVisible = ViewCompat.getRootWindowInsets(rootView)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose { rootView.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }

    // 从本地重新加载当前会话的消息
    fun loadMessages(scrollToBottom: Boolean) {
        // This re-initialises the shared flow from local storage, and the collector then updates
        // messages. The scroll below uses the list as it is before that update arrives.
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
        val activity = context as? Activity
        if (showBurnViewer == null) {
            // This also runs on first composition, when no burn image is open, so the window
            // starts without FLAG_SECURE.
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            return@LaunchedEffect
        }
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Ten one-second ticks show 10s down to 1s, so the image is shown for about 10 seconds.
        for (i in 10 downTo 1) {
            burnCountdown = i
            delay(1000)
        }
        // The message is captured before clearing, because nulling showBurnViewer restarts this
        // effect with null, and that restart clears FLAG_SECURE. The mark-read work runs in the
        // screen's scope rather than this effect's, so the restart does not cancel it.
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

    LaunchedEffect(burnedPreviewMessage) {
        val activity = context as? Activity
        if (burnedPreviewMessage != null) {
            // A burned message only shows a placeholder icon, yet the window is still kept out of
            // screenshots while it is open.
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    LaunchedEffect(chat.id) {
        // The chat is marked read before local messages are loaded into the flow.
        MessagePollingService.markChatAsReadAndSync(chat.id, false)
        val initialMessages = repository.getMessagesByChatId(chat.id)
        MessagePollingService.initChatMessageFlow(chat.id, initialMessages)

        isLoading = false
        // Collecting never returns, so it runs in a child coroutine. This lets the offline server
        // fetch below go ahead while the list keeps updating.
        launch {
            MessagePollingService.getChatMessagesFlow(chat.id).collect { list ->
                messages = list.toDomainList()
                if (list.isNotEmpty()) {
                    if (isInitialLoad) {
                        // The first non-empty emission jumps to the end with no animation. Later
                        // emissions animate only when the user was already within the last two
                        // items, so reading older messages is not interrupted.
                        listState.scrollToItem(list.size - 1)
                        isInitialLoad = false
                    } else if (isAtBottom) {
                        listState.animateScrollToItem(list.size - 1)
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
        // Clear events carry a chat id, and events for other chats are ignored.
        repository.clearEvent.collect { clearedChatId ->
            if (clearedChatId == chat.id) {
                messages = emptyList()
            }
        }
    }

    // 从网站配置获取阅后即焚开关
    LaunchedEffect(Unit) {
        val result = UserRepository.getWebsiteConfig()
        if (result is Result.Success) {
            // If the config is not a WebsiteConfig, or the request fails, burn messages stay
            // enabled.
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
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (isMultiSelectMode) {
                        IconButton(onClick = {
                            isMultiSelectMode = false
                            selectedMessageIds = emptySet()
                        }) {
                            Icon(Icons.Default.Close, contentDescription = "取消")
                        }
                        Text(
                            text = "已选择 ${selectedMessageIds.size} 条",
                            fontSize = 17.sp,
                            modifier = Modifier.weight(1f)
                        )
                        IconButton(onClick = {
                            onForwardMulti(selectedMessageIds.toList())
                            isMultiSelectMode = false
                            selectedMessageIds = emptySet()
                        }) {
                            Icon(Icons.Default.Share, contentDescription = "转发")
                        }
                        // The selection is copied before it is reset below, because the launched
                        // deletes run after the reset.
                        IconButton(onClick = {
                            val ids = selectedMessageIds
                            scope.launch {
                                ids.forEach { id ->
                                    repository.physicalDeleteMessageById(id)
                                    MessagePollingService.removeMessageFromFlow(chat.id, id)
                                }
                            }
                            isMultiSelectMode = false
                            selectedMessageIds = emptySet()
                        }) {
                            Icon(Icons.Default.Delete, contentDescription = "删除")
                        }
                    } else {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { onFriendDetail(chat.user, chat.id) }
                        ) {
                            Text(text = chat.user.name, fontSize = 17.sp)
                            Text(text = onlineStatus, fontSize = 12.sp, color = Color.Gray)
                        }
                    }
                }
            }

            val interactionSource = remember { MutableInteractionSource() }
            // Tapping the list hides the keyboard and shows no ripple.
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
                // Items are keyed by message id, so each id must appear only once in the list.
                // Compose rejects duplicate keys.
                itemsIndexed(messages, key = { _, item -> item.id }) { _, message ->
                    MessageItem(
                        message = message,
                        chat = chat,
                        isMultiSelectMode = isMultiSelectMode,
                        isSelected = message.id in selectedMessageIds,
                        onSelectToggle = {
                            selectedMessageIds = if (message.id in selectedMessageIds) {
                                selectedMessageIds - message.id
                            } else {
                                selectedMessageIds + message.id
                            }
                        },
                        onStartMultiSelect = {
                            isMultiSelectMode = true
                            selectedMessageIds = setOf(message.id)
                        },
                        onImageClick = { showImageViewer = message },
                        onBurnClick = {
                            burnCountdown = 10
                            showBurnViewer = message
                        },
                        onBurnedClick = { burnedPreviewMessage = message },
                        onQuote = { quoteMessage = it },
                        onReEdit = { inputText = it },
                        onForward = { onForward(message.id) },
                        onAvatarClick = {
                            keyboardController?.hide()
                            onFriendDetail(chat.user, chat.id)
                        },
                        onGroupCardClick = onGroupDetail,
                        onPostClick = onPostDetail,
                        onDelete = {
                            scope.launch {
                                repository.physicalDeleteMessageById(message.id)
                                MessagePollingService.removeMessageFromFlow(chat.id, message.id)
                            }
                        }
                    )
                }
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
                // This clears the chat's cleared mark first, so a chat the user emptied shows the
                // new message again.
                repository.unmarkChatCleared(chatId)
                // The temp id combines millisecond time with the last three digits of nanoTime.
                // For example, millis 1712345678901 and nanoTime ending 456789 give
                // "temp_1712345678901_789". It differs from the server id, so the temp and server
                // rows can both exist briefly.
                val tempId = "temp_${System.currentTimeMillis()}_${System.nanoTime() % 1000}"
                val now = TimeFormat.nowString()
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
                scope.launch {
                    // The temp message goes into the flow before the database insert, so it
                    // appears at once. The send only starts after the local insert and preview
                    // update.
                    MessagePollingService.appendMessageToFlow(chatId, tempMsg)
                    repository.insertMessage(tempMsg)
                    // Text and emoji previews use the content itself, cut to its first 50
                    // characters.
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
                            MessagePollingService.appendMessageToFlow(chatId, serverMsg)
                            // If saving the server copy fails, it is dropped from the flow and the
                            // temp row is marked FAILED with the exception text, so the user sees
                            // a failed send instead of two copies.
                            try {
                                repository.insertMessage(serverMsg)
                                repository.physicalDeleteMessageById(tempId)
                                // Once the server accepts the message, the preview and time come
                                // from the server DTO, not from the local temp values.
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
                            repository.updateMessageUploadFailed(tempId, result.message)
                            MessagePollingService.updateMessageInFlow(chatId, tempId) { msg ->
                                if (msg.messageId == tempId || msg.uploadStatus == "UPLOADING") {
                                    msg.copy(uploadStatus = "FAILED", uploadFailReason = result.message)
                                } else {
                                    msg
                                }
                            }
                        }
                    }
                }
                // This returns at once with a DTO built from the temp id. The real send result
                // arrives later through the flow.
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

            ChatInputBar(
                chat.id,
                quoteMessage,
                { quoteMessage = it },
                { loadMessages(true) },
                { chatId, content, quoteId ->
                    optimisticSend(chatId, content) {
                        sendChatMessage(chatId, content, quoteId)
                    }
                },
                { chatId, content ->
                    optimisticSend(chatId, content, "emoji") {
                        UserRepository.sendMessage(chatId, content, "emoji", false)
                    }
                },
                { chatId, url, burnAfterRead ->
                    optimisticSend(chatId, url, "image", burnAfterRead) {
                        UserRepository.sendMessage(chatId, url, "image", burnAfterRead)
                    }
                },
                { chatId, url, burnAfterRead ->
                    optimisticSend(chatId, url, "video", burnAfterRead) {
                        UserRepository.sendMessage(chatId, url, "video", burnAfterRead)
                    }
                },
                { chatId, url ->
                    optimisticSend(chatId, url, "voice") {
                        UserRepository.sendMessage(chatId, url, "voice", false)
                    }
                },
                listState,
                inputText,
                inputText,
                { inputText = it },
                isMember = isOtherUserMember,
                onGoMembership = { onGoMembership() },
                canBurn = canBurnMessage
            )
        }

        if (showImageViewer != null) {
            // Each overlay sets its back handler only while it is shown. The burn viewer is
            // composed later, so its handler takes back presses first when both are open.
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
                    if (!showImageViewer!!.isBurnAfterRead) {
                        IconButton(
                            onClick = {
                                scope.launch {
                                    // The URL is read again when the button is clicked, since the
                                    // viewer may have closed by then.
                                    val url = showImageViewer?.content ?: return@launch
                                    saveImageToGallery(context, url)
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
                    // These states are remembered inside the video branch, so they reset each time
                    // the viewer closes or switches to an image.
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
                        // A null path means there is no local copy, and the remote URL is streamed
                        // instead.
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

                            // Duration is checked before dividing, so the slider never divides by
                            // zero.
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
                                                    scope.launch { saveVideoToGallery(context, videoUrl) }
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
                                            // The slider works in fractions of 0 to 1. For
                                            // example, 30000 ms into a 120000 ms video gives 0.25.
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
                                                // Seeking while paused starts playback again.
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

        if (showBurnViewer != null) {
            BackHandler {
                // Pressing back during the countdown marks the message read just as the countdown
                // ending would. Clearing showBurnViewer also restarts the countdown effect, which
                // then removes FLAG_SECURE.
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
                        Text(
                            text = "${burnCountdown}s",
                            color = Color.White,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                }
            }
        }

        if (burnedPreviewMessage != null) {
            BackHandler { burnedPreviewMessage = null }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .pointerInput(Unit) {
                        // A tap anywhere closes the burned-message placeholder.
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
