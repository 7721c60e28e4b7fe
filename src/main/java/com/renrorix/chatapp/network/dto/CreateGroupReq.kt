package com.renrorix.chatapp.network.dto

// ============================================================
// 服务器 API 请求/响应 DTO
// ============================================================

/**
 * 群聊 DTO
 */
data class CreateGroupReq(
    val name: String,
    val member_ids: List<String> = emptyList(),
    val avatar: String = ""
)
