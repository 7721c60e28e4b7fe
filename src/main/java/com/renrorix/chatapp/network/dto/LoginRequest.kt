package com.renrorix.chatapp.network.dto

/**
 * 登录请求：手机号登录填 phone，ID 登录填 student_id；login_type 为 "phone" 或 "id"。
 */
data class LoginRequest(
    val phone: String? = null,
    val student_id: String? = null,
    val password: String,
    val login_type: String = "phone"
)
