package com.renrorix.chatapp.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地聊天会话实体表
 */
@Entity(tableName = "local_chats")
data class LocalChat(
    @PrimaryKey val chatId: String,
    val targetId: String,       // 对方用户 ID
    val targetName: String,     // 对方名字
    val targetAvatar: String,   // 对方头像
    val lastMessage: String,    // 最后一条消息文本
    @ColumnInfo(name = "lastMessageTime") val lastTime: String,       // 最后一条消息时间
    val unreadCount: Int = 0,   // 未读数
    val isPinned: Boolean = false, // 是否置顶
    @ColumnInfo(name = "isBlocked") val isMuted: Boolean = false,  // 是否静音（免打扰）
    val isHidden: Boolean = false  // 是否隐藏
)
