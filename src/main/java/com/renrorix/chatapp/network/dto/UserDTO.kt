package com.renrorix.chatapp.network.dto

/**
 * 用户资料（getProfile / getUserById / updateProfile）。
 */
data class UserDTO(
    val id: String = "",
    val name: String = "",
    val avatar: String = "",
    val status: String = "",
    val signature: String = "",
    val age: Int = 0,
    val gender: String = "",
    val phone: String = "",
    val email: String = "",
    val region: String = "",
    val is_member: Boolean = false,
    val member_expire: String? = null,
    val invite_reward_member: Boolean = false,
    val paid_member_expire: String? = null,
    val nearby_approved: Boolean = false
)
