package com.renrorix.chatapp.network.dto

/**
 * 管理后台：会话。
 */
data class AdminChatDTO(
    val id: String = ""
)
