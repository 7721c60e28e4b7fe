package com.renrorix.chatapp.network.dto

// --- 发送好友申请 ---
data class SendFriendRequestReq(
    val target_id: String,
    val message: String,
    val source: String = ""  // 来源，如 "nearby"、"card"
)
