package com.renrorix.chatapp.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地消息实体表（单聊与群聊共用，chatId 为会话 ID 或群 ID）
 */
@Entity(tableName = "local_messages")
data class LocalMessage(
    @PrimaryKey val messageId: String,
    val chatId: String,
    val senderId: String,
    val senderName: String,
    val senderAvatar: String,
    val content: String,
    val type: String,                       // text / emoji / image / video / voice / card / group_card / post_share / system
    val sendTime: String,                   // "yyyy-MM-dd HH:mm:ss"
    val isBurnAfterRead: Boolean = false,   // 阅后即焚
    val isBurned: Boolean = false,          // 已焚毁
    val isRecalled: Boolean = false,        // 已撤回
    val recalledContent: String = "",       // 撤回前的内容
    val isSelf: Boolean = false,            // 是否自己发送
    val cardUserId: String = "",           // 名片 / 群名片 / 帖子分享的目标 ID
    val cardUserName: String = "",
    val cardUserAvatar: String = "",
    val localVoicePath: String = "",        // 语音本地缓存路径
    val localVideoPath: String = "",        // 视频本地缓存路径
    val localImagePath: String = "",        // 图片本地路径
    val localThumbnailPath: String = "",    // 缩略图本地路径
    val isBlocked: Boolean = false,         // 被对方拒收
    val blockHint: String = "",             // 拒收提示
    val isDeleted: Boolean = false,         // 已删除（保留记录，防止同步时恢复）
    val uploadStatus: String = "NONE",      // NONE / UPLOADING / FAILED
    val uploadProgress: Float = 0f,
    val uploadFailReason: String = "",
    val recalledText: String = ""           // 撤回后显示的提示
)
