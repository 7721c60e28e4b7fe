package com.renrorix.chatapp.network.dto

/**
 * 黑名单中的用户。
 */
data class BlacklistUserDTO(
    val id: String = "",
    val name: String = "",
    val avatar: String = ""
)
