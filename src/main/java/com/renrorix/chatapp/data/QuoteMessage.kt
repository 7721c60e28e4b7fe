package com.renrorix.chatapp.data

// 引用的消息
data class QuoteMessage(
    val messageId: String,
    val content: String,
    val senderId: String,
    val senderName: String,
    val isSelf: Boolean = false
)
