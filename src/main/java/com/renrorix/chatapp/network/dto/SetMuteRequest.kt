package com.renrorix.chatapp.network.dto

// --- 管理后台：设置禁言 ---
data class SetMuteRequest(
    val user_id: String,
    val is_muted: Boolean,
    val mute_expire: String
)
