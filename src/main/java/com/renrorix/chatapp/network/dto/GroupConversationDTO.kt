package com.renrorix.chatapp.network.dto

/**
 * 群会话列表项；remark 为我的群备注，可能为 null。
 */
data class GroupConversationDTO(
    val id: String = "",
    val name: String = "",
    val owner_id: String = "",
    val last_message: String = "",
    val last_time: String = "",
    val remark: String? = null,
    val member_count: Int = 0
)
