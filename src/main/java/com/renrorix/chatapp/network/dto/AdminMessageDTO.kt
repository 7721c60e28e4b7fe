package com.renrorix.chatapp.network.dto

/**
 * 管理后台：会话消息。
 */
data class AdminMessageDTO(
    val id: String = "",
    val content: String = ""
)
