package com.renrorix.chatapp.network.dto

// --- 发送客服消息 ---
data class ChatMessageRequest(
    val content: String
)
