package com.renrorix.chatapp.network.dto

/**
 * 群消息，字段与 ChatMessageDTO 相同，以 group_id 代替 chat_id。
 */
data class GroupMessageDTO(
    val id: String = "",
    val group_id: String = "",
    val content: String = "",
    val type: String = "text",
    val sender_id: String = "",
    val sender_name: String = "",
    val sender_avatar: String = "",
    val send_time: String = "",
    val is_self: Boolean = false,
    val is_burn_after_read: Boolean = false,
    val is_burned: Boolean = false,
    val is_recalled: Boolean = false,
    val recalled_content: String = "",
    val card_user_id: String = "",
    val card_user_name: String = "",
    val card_user_avatar: String = ""
)
