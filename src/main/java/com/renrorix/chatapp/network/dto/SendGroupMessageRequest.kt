package com.renrorix.chatapp.network.dto

// --- 发送群消息（名片类消息附带 card_user_*） ---
data class SendGroupMessageRequest(
    val group_id: String,
    val content: String,
    val type: String = "text",
    val is_burn_after_read: Boolean = false,
    val card_user_id: String = "",
    val card_user_name: String = "",
    val card_user_avatar: String = ""
)
