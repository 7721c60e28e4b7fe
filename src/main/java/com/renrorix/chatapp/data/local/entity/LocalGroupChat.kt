package com.renrorix.chatapp.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 群聊会话实体
 */
@Entity(tableName = "local_group_chats")
data class LocalGroupChat(
    @PrimaryKey val groupId: String,   // 群聊 ID
    val groupName: String,             // 群聊名称
    val lastMessage: String,           // 最后一条消息
    @ColumnInfo(name = "lastMessageTime") val lastTime: String,              // 最后消息时间
    val unreadCount: Int = 0,
    val remark: String = "",           // 备注
    val memberCount: Int = 0,          // 成员数
    val isPinned: Boolean = false,     // 置顶
    @ColumnInfo(name = "isBlocked") val isMuted: Boolean = false,      // 静音
    val isHidden: Boolean = false,      // 隐藏
    val memberAvatars: String = "",    // 成员头像
    val memberNames: String = ""       // 成员名称
)
