package com.renrorix.chatapp.network.dto

// --- 群设置：入群验证 ---
data class UpdateVerifyJoinRequest(
    val is_verify_join: Boolean
)
