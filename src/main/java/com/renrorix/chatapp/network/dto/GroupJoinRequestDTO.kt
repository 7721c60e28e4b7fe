package com.renrorix.chatapp.network.dto

/**
 * 入群申请。
 */
data class GroupJoinRequestDTO(
    val id: String = "",
    val applicant_id: String = "",
    val applicant_name: String = "",
    val applicant_avatar: String = "",
    val group_name: String = "",
    val message: String = "",
    val request_time: String = "",
    val status: String = "pending",
    val is_read: Boolean = false
)
