package com.renrorix.chatapp.network.dto

/**
 * 客服聊天消息；id 可能缺省。type 为 "text" 或 "image"（此时 content 是图片地址），is_admin 表示客服发出。
 */
data class ServiceChatMessageDTO(
    val id: String? = null,
    val content: String = "",
    val type: String = "text",
    val is_admin: Boolean = false,
    val created_at: String = ""
)
