package com.renrorix.chatapp.data

// 群成员角色
enum class GroupRole {
    OWNER,      // 群主
    ADMIN,      // 管理员
    /**
     * GroupMember.role defaults to MEMBER when no role is given.
     */
    MEMBER      // 普通成员
}
