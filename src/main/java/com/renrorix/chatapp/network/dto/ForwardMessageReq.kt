package com.renrorix.chatapp.network.dto

// --- 转发消息到单聊 ---
data class ForwardMessageReq(
    val message_id: String,
    val to_chat_id: String
)
