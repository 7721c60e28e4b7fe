package com.renrorix.chatapp.network.dto

// --- 处理好友申请 / 群邀请 ---
data class ProcessRequestReq(
    val request_id: String
)
