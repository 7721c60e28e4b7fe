package com.renrorix.chatapp.network.dto

/**
 * 管理后台：群聊。
 */
data class AdminGroupDTO(
    val id: String = "",
    val name: String = ""
)
