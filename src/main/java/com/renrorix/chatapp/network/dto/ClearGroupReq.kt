package com.renrorix.chatapp.network.dto

// ============================================================
// 清空群聊
// ============================================================

data class ClearGroupReq(val group_id: String)
