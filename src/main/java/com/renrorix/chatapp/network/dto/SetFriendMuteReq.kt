package com.renrorix.chatapp.network.dto

// --- 设置好友免打扰 ---
data class SetFriendMuteReq(
    val friend_id: String,
    val is_muted: Boolean
)
