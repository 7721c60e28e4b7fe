package com.renrorix.chatapp.network.dto

// ========== 聊天消息 ==========
data class ChatMessageListResponse(
    val chat_id: String = "",
    val messages: List<ServiceChatMessageDTO> = emptyList()
)
