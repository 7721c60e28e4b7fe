package com.renrorix.chatapp.network.dto

/**
 * 入群邀请。
 */
data class GroupInvitationDTO(
    val id: String = "",
    val group_name: String = "",
    val group_avatar: String = "",
    val inviter_name: String = "",
    val message: String = "",
    val request_time: String = "",
    val status: String = "pending",
    val is_read: Boolean = false
)
