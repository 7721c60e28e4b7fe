package com.renrorix.chatapp.network.dto

// --- 注册 ---
data class RegisterRequest(
    val name: String,
    val phone: String,
    val code: String,        // 短信验证码
    val password: String,
    val inviter_id: String = ""  // 邀请人 ID，可选
)
