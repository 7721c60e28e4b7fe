package com.renrorix.chatapp.network.dto

// --- 更新手机号 ---
data class UpdatePhoneRequest(
    val new_phone: String,
    val code: String
)
