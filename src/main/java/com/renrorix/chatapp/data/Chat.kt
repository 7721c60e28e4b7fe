package com.renrorix.chatapp.data

// 单聊会话数据类
data class Chat(
    val id: String,
    val user: User,              // 聊天对象
    val lastMessage: String = "",
    val timestamp: String = "",  // 最后消息时间
    val unreadCount: Int = 0,
    val isOnlinePlan: Boolean = false  // 好友资料页选中的会员套餐
)
