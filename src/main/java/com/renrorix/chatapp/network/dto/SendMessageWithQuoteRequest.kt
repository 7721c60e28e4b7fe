package com.renrorix.chatapp.network.dto

// --- 发送带引用的单聊消息 ---
data class SendMessageWithQuoteRequest(
    val chat_id: String,
    val content: String,
    val quote_message_id: String,
    val type: String = "text"
)
