package com.renrorix.chatapp.network.dto

/**
 * 单聊会话列表项；unread_count 与 is_muted 按当前用户计算。
 */
data class ChatConversationDTO(
    val id: String = "",
    val target_id: String = "",
    val target_name: String = "",
    val target_avatar: String = "",
    val last_message: String = "",
    val last_time: String = "",
    val unread_count: Int = 0,
    val is_muted: Boolean = false
)
