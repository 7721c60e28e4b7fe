package com.renrorix.chatapp.network.dto

// --- 转发消息到群聊 ---
data class ForwardGroupMessageReq(
    val message_id: String,
    val to_group_id: String
)
