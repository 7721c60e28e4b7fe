package com.renrorix.chatapp.network.dto

/**
 * 管理后台：用户分页列表。
 */
data class AdminUserListResponse(
    val list: List<UserDTO> = emptyList()
)
