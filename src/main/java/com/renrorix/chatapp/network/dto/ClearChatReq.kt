package com.renrorix.chatapp.network.dto

// ============================================================
// 清空聊天（单聊）
// ============================================================

data class ClearChatReq(val chat_id: String)
