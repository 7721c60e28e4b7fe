package com.renrorix.chatapp.network.dto

/**
 * 群详情。
 */
data class GroupDetailDTO(
    val announcement: String = "",
    val remark: String = "",
    val name: String = "",
    val owner_id: String = "",
    val admins: List<String> = emptyList(),
    val members: List<UserDTO> = emptyList(),
    val member_count: Int = 0,
    val is_pinned: Boolean = false,
    val is_muted: Boolean = false,
    val is_verify_join: Boolean = false
)
