package com.renrorix.chatapp.network.dto

/**
 * 会员状态。
 */
data class MembershipDTO(
    val is_member: Boolean = false,
    val member_expire: String? = null
)
