package com.renrorix.chatapp.network.dto

// --- 推送徽标 ---
data class BadgeRefreshRequest(
    val count: Int
)
