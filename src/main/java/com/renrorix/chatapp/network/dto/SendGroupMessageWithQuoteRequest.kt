package com.renrorix.chatapp.network.dto

// --- 发送带引用的群消息 ---
data class SendGroupMessageWithQuoteRequest(
    val group_id: String,
    val content: String,
    val quote_message_id: String,
    val type: String = "text"
)
