package com.renrorix.chatapp.network.dto

// --- 更新邮箱 ---
data class UpdateEmailRequest(
    val email: String
)
