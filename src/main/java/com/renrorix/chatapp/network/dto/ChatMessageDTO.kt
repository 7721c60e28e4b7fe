package com.renrorix.chatapp.network.dto

/**
 * 单聊消息。send_time 格式 "yyyy-MM-dd HH:mm:ss"；is_self 相对当前请求用户；
 * card/group_card/post_share 类型带 card_user_* 字段。参数顺序被按位置构造使用，勿调整。
 */
data class ChatMessageDTO(
    val id: String = "",
    val chat_id: String = "",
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
