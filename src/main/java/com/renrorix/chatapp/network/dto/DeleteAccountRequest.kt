package com.renrorix.chatapp.network.dto

// --- 注销账号 ---
data class DeleteAccountRequest(
    val password: String
)
