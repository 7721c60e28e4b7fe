package com.renrorix.chatapp.network.dto

/**
 * 客服聊天消息；id 可能缺省。
 */
data class ServiceChatMessageDTO(
    val id: String? = null
)
