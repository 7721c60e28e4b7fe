package com.renrorix.chatapp.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 已清空消息的聊天记录表
 */
@Entity(tableName = "cleared_chats")
data class ClearedChat(
    @PrimaryKey val chatId: String,
    val clearedAt: Long = System.currentTimeMillis()  // 清空时的时间戳
)
