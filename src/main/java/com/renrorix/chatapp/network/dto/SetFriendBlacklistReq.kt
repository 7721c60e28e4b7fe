package com.renrorix.chatapp.network.dto

// --- 设置/取消拉黑好友 ---
data class SetFriendBlacklistReq(
    val friend_id: String,
    val is_blacklist: Boolean
)
