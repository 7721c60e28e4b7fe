package com.renrorix.chatapp.network.dto

/**
 * 黑名单检查结果。
 */
data class BlacklistCheckDTO(
    val is_blacklist: Boolean = false
)
