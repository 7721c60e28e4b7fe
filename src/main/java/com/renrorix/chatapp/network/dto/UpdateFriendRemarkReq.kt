package com.renrorix.chatapp.network.dto

// --- 设置好友备注 ---
data class UpdateFriendRemarkReq(
    val friend_id: String,
    val remark: String
)
