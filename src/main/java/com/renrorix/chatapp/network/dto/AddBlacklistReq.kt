package com.renrorix.chatapp.network.dto

// --- 添加黑名单 ---
data class AddBlacklistReq(
    val black_user_id: String
)
