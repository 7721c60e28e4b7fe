package com.renrorix.chatapp.data

// 群聊数据类
data class GroupChat(
    val id: String,
    val name: String,
    val ownerId: String, // 群主ID
    val admins: List<String> = emptyList(), // 管理员ID列表
    val members: List<GroupMember> = emptyList(), // 群成员列表
    val memberCount: Int = 0,
    val announcement: String = "", // 群公告
    val avatar: String = "",
    val remark: String = "" // 群备注
)
