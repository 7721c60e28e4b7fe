package com.renrorix.chatapp.network.dto

// --- 获取或创建单聊 ---
data class GetOrCreateChatReq(
    val target_id: String
)
