package com.renrorix.chatapp.data

// 群成员数据类
data class GroupMember(
    val user: User,
    val groupNickname: String = "", // 群内昵称
    val role: GroupRole = GroupRole.MEMBER // 群内角色
)
