package com.renrorix.chatapp.network.dto

// --- 上报厂商推送 token ---
data class PushTokenRequest(
    val token: String,
    val brand: String
)
