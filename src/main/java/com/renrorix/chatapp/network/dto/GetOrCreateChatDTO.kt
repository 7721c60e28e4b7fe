package com.renrorix.chatapp.network.dto

/**
 * id 为会话 ID；空串按失败处理。
 */
data class GetOrCreateChatDTO(
    val id: String = ""
)
