package com.renrorix.chatapp.network.dto

// --- 管理后台：设置会员 ---
data class SetMemberRequest(
    val user_id: String,
    val is_member: Boolean,
    val member_expire: String
)
