package com.renrorix.chatapp.network.dto

/**
 * 修改资料：为 null 的字段不会被序列化，服务端保持原值。
 */
data class UpdateProfileRequest(
    val name: String? = null,
    val avatar: String? = null,
    val signature: String? = null,
    val age: Int? = null,
    val gender: String? = null,
    val region: String? = null
)
