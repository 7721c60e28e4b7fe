package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.MessageType
import com.renrorix.chatapp.data.UploadStatus
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.ui.components.CardMessageBubble
import com.renrorix.chatapp.ui.components.CircularCheckBox
import com.renrorix.chatapp.ui.components.NetworkAvatar
import com.renrorix.chatapp.ui.components.VoiceWaveAnimation
import com.renrorix.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // remember has no key, so the scope chosen on first composition is kept even if a different
    // scope is passed later.
    val itemScope = remember { scope ?: defaultScope }  // 使用传入的scope或创建新的
    var showMenu by remember { mutableStateOf(false) }  // 控制长按菜单显示
    // A message counts as the user's own if either the sender id matches the session user or the
    // message itself carries the isSelf flag.
    val isSelf = message.senderId == SessionManager.getUserId() || message.isSelf
    val context = LocalContext.current

    // 撤回消息：居中灰色提示，自己的文字消息仅 3 分钟内显示"重新编辑"
    if (message.isRecalled) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("该消息已被撤回", color = Color(0xFF999999), fontSize = 12.sp)
            if (isSelf) {
                // 自己撤回：仅3分钟内可点击"重新编辑"
                val recalledTime = TimeFormat.parseTime(message.recalledAt.ifEmpty { message.sendTime })
                // The re-edit window is 3 * 60 * 1000 = 180,000 ms, measured from recalledAt, or
                // from sendTime when recalledAt is empty. If the time cannot be parsed, or the
                // message is not TEXT, no link is shown.
                if (recalledTime != null && (System.currentTimeMillis() - recalledTime.time) <= 3 * 60 * 1000L && message.type == MessageType.TEXT) {
                    Text(" 重新编辑", color = Color(0xFF07C160), fontSize = 12.sp,
                        modifier = Modifier.clickable { onReEdit(message.recalledContent.ifEmpty { message.content }) })
                }
            }
        }
        // Recalled, system and blocked messages return early, so the long-press menu further down
        // is never composed for them.
        return
    }
    if (message.type == MessageType.SYSTEM) {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(message.content, color = Color(0xFF999999), fontSize = 12.sp) }
        return
    }

    // 拉黑提示：气泡旁显示发送失败图标，下方灰色提示文字
    if (message.isBlocked) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // 多选模式：左侧勾选框
            if (isMultiSelectMode) {
                Box(modifier = Modifier.size(24.dp).clickable { onSelectToggle() }, contentAlignment = Alignment.Center) {
                    CircularCheckBox(isSelected) }
            }
            // In multi-select mode a tap anywhere in the blocked row toggles selection. The
            // handler is keyed on message.id so it restarts when the item is reused for another
            // message.
            Row(modifier = Modifier.weight(1f).then(
                    if (isMultiSelectMode) Modifier.pointerInput(message.id) { detectTapGestures(onTap = { onSelectToggle() }) } else Modifier),
                horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // 非自己消息：头像在消息左侧
                if (!isSelf) {
                    // An empty senderName falls back to otherName. In multi-select mode the avatar
                    // toggles selection instead of opening the sender detail.
                    NetworkAvatar(message.senderAvatar, message.senderName.ifEmpty { otherName }, 36,
                        Modifier.padding(top = 4.dp).then(
                            if (isMultiSelectMode) Modifier.pointerInput(message.id) { detectTapGestures(onTap = { onSelectToggle() }) }
                            else Modifier.clickable { openSenderDetail(message, onFriendDetail, otherName) }))
                }
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically) {
                        // The red error icon sits on the inner side of the bubble: before it for
                        // the user's own messages, after it for others.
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

    // The 8 dp gap is put on the side of the bubble away from the avatar; the avatar side has its
    // own Spacer.
    val bubblePadding = Modifier.padding(start = if (isSelf) 8.dp else 0.dp, end = if (isSelf) 0.dp else 8.dp)
    // This handler is keyed on Unit, so it is not restarted when the message changes; it is only
    // attached while multi-select mode is on.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).then(
            if (isMultiSelectMode) Modifier.pointerInput(Unit) { detectTapGestures(onTap = { onSelectToggle() }) } else Modifier),
        verticalAlignment = Alignment.Top) {
        // 多选模式：左侧勾选框
        if (isMultiSelectMode) {
            Box(modifier = Modifier.size(24.dp).clickable { onSelectToggle() }, contentAlignment = Alignment.Center) {
                CircularCheckBox(isSelected) }
            Spacer(modifier = Modifier.width(8.dp))
        }
        // The weighted spacer pushes the user's own messages to the right edge.
        if (isSelf) { Spacer(modifier = Modifier.weight(1f)) }
        // 非自己消息：头像在消息左侧
        if (!isSelf) {
            NetworkAvatar(message.senderAvatar, message.senderName.ifEmpty { otherName }, 36,
                Modifier.padding(top = 4.dp).then(
                    if (isMultiSelectMode) Modifier.pointerInput(message.id) { detectTapGestures(onTap = { onSelectToggle() }) }
                    else Modifier.clickable { openSenderDetail(message, onFriendDetail, otherName) }))
            Spacer(modifier = Modifier.width(8.dp))
        }
        // Bubbles are capped at 280 dp wide, and the column aligns its content toward the sender's
        // side.
        Column(modifier = Modifier.widthIn(max = 280.dp).then(
                if (isMultiSelectMode) Modifier.pointerInput(message.id) { detectTapGestures(onTap = { onSelectToggle() }) } else Modifier),
            horizontalAlignment = if (isSelf) Alignment.End else Alignment.Start) {
            val uploadStatus = message.uploadStatus
            val isUploading = uploadStatus == UploadStatus.UPLOADING
            val isUploadFailed = uploadStatus == UploadStatus.FAILED
            // Only IMAGE and VIDEO leave the normal renderer while uploading or after a failed
            // upload. Every other type renders its usual bubble whatever uploadStatus holds.
            if ((!isUploading && !isUploadFailed) || (message.type != MessageType.IMAGE && message.type != MessageType.VIDEO)) {
                // 消息主体内容 - 卡片消息使用专属渲染器
                when (message.type) {
                    MessageType.IMAGE -> {
                        // Content equal to "[图片违规]" is shown as a placeholder and never loaded as
                        // an image URL. A tap still reaches onMediaClick.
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
                                // The error flag is remembered here, so once a load fails the
                                // placeholder stays for as long as this item remains in
                                // composition. A failed load looks the same as a rejected image.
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
                        val isVideoViolation = message.content == "[视频违规]"
                        // Video content is split on "|", and index 1 is used as the thumbnail URL.
                        // For example, "a.mp4|a.jpg" gives "a.jpg". With no "|", thumbnailUrl is
                        // empty and the black square shows no image and no play icon. The
                        // violation check above compares the whole, unsplit content.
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
                                // Same rule as for images: a failed thumbnail load switches this
                                // item to the violation placeholder and it stays there.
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
                                        Icon(painterResource(android.R.drawable.ic_media_play), contentDescription = "播放",
                                            modifier = Modifier.size(48.dp), tint = Color.White)
                                    }
                                }
                            }
                        }
                    }
                    MessageType.VOICE -> {
                        // Voice content is read as "url|seconds". A missing or non-numeric second
                        // part gives a duration of 0.
                        val parts = message.content.split("|")
                        val voiceUrl = parts.getOrNull(0) ?: ""
                        val duration = parts.getOrNull(1)?.toIntOrNull() ?: 0
                        // Playback state lives in this item, so each voice bubble tracks its own
                        // playing flag and progress.
                        val isPlaying = remember { mutableStateOf(false) }
                        val playProgress = remember { mutableStateOf(0) }
                        val voiceScope = rememberCoroutineScope()
                        // The repository instance is remembered so getInstance is not called on
                        // every recomposition; it is handed to togglePlay together with the voice
                        // URL.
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
                                Text("$seconds\u2033", modifier = Modifier.padding(start = 8.dp), color = Color.Black, fontSize = 14.sp)
                            }
                        }
                    }
                    MessageType.CARD -> {
                        // A CARD message without a cardMessage renders nothing inside the column.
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
                // Images preview their local file. Videos prefer the local thumbnail; if only the
                // video path exists, they fall back to a generic image at lower alpha.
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
                            // Branch order matters: a video thumbnail wins over its video path,
                            // because the video file itself is not given to AsyncImage.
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
                                        // uploadProgress is used as a 0..1 fraction. The
                                        // percentage is truncated, so 0.456 shows "45%".
                                        CircularProgressIndicator(progress = message.uploadProgress, modifier = Modifier.size(28.dp),
                                            color = Color.White, strokeWidth = 3.dp)
                                        Spacer(modifier = Modifier.height(2.dp))
                                        // The text shows the same fraction as the ring, multiplied
                                        // by 100.
                                        Text("${(message.uploadProgress * 100).toInt()}%", color = Color.White, fontSize = 10.sp)
                                    }
                                }
                            }
                            if (isUploadFailed) {
                                Box(modifier = Modifier.size(60.dp).background(Color(0x80000000), RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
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
                            // An empty uploadFailReason falls back to the default retry hint.
                            Text(message.uploadFailReason.ifEmpty { "发送失败，点击重试" }, modifier = Modifier.padding(end = 8.dp),
                                color = Color(0xFFFF3B30), fontSize = 11.sp)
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
        // The menu is centred on the screen. Dismissing it and every menu action reset showMenu
        // through the same lambda.
        Popup(alignment = Alignment.Center, onDismissRequest = { showMenu = false }) {
            MessageActionMenu(
                message,
                { showMenu = false },
                onCopy,
                onForward,
                onRecall,
                onMultiSelect,
                onQuote,
                onDelete
            )
        }
    }
}
