package com.renrorix.chatapp.network.dto

/**
 * 登录 / 注册成功后返回的令牌和用户资料。
 */
data class LoginResponse(
    val token: String = "",
    val user: UserDTO = UserDTO()
)
