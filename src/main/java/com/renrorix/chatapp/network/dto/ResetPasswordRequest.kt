package com.renrorix.chatapp.network.dto

// --- 重置密码 ---
data class ResetPasswordRequest(
    val phone: String,
    val code: String,
    val new_password: String
)
