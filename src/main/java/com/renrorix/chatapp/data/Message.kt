package com.renrorix.chatapp.data

// 聊天消息（界面使用的领域模型）
data class Message(
    val id: String,
    val content: String,
    val senderId: String,
    val senderName: String = "",
    val senderAvatar: String = "",
    val sendTime: String = "",
    val isSelf: Boolean = false,
    val type: MessageType = MessageType.TEXT,
    val isRecalled: Boolean = false,
    val recalledContent: String = "",   // 撤回前的内容（用于重新编辑）
    val recalledAt: String = "",        // 撤回时间
    val isBurnAfterRead: Boolean = false, // 阅后即焚
    val isBurned: Boolean = false,        // 已焚毁
    val localVoicePath: String = "",
    val localVideoPath: String = "",
    val localImagePath: String = "",
    val localThumbnailPath: String = "",
    val cardMessage: CardMessage? = null,
    val quoteMessage: QuoteMessage? = null,
    val isBlocked: Boolean = false,     // 被对方拒收
    val blockHint: String = "",         // 拒收提示
    val uploadStatus: UploadStatus = UploadStatus.NONE,
    val uploadProgress: Float = 0f,
    val uploadFailReason: String = ""
)
