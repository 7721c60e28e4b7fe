package com.renrorix.chatapp.data

// 群聊对话数据类
data class GroupChatConversation(
    val groupChat: GroupChat,
    val lastMessage: String,
    val lastTime: String,
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val isMuted: Boolean = false, // 是否免打扰
    val memberAvatars: List<String> = emptyList(), // 成员头像
    val memberNames: List<String> = emptyList() // 成员名称
)
