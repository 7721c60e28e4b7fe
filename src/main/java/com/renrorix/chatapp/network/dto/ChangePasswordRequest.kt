package com.renrorix.chatapp.network.dto

// --- 修改密码 ---
data class ChangePasswordRequest(
    val old_password: String,
    val new_password: String
)
