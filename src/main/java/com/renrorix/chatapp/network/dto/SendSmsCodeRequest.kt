package com.renrorix.chatapp.network.dto

// --- 发送短信验证码 ---
data class SendSmsCodeRequest(
    val phone: String,
    val type: String         // 验证码用途
)
