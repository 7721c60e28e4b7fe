package com.renrorix.chatapp.data

// 好友详情数据类
data class FriendDetail(
    val contact: User,
    val phone: String = "",
    val remark: String = "",     // 备注
    val relation: String = "",   // 关系描述
    val isBlocked: Boolean = false // 是否拉黑
)
