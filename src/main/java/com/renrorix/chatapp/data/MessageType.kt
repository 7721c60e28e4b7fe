package com.renrorix.chatapp.data

// 消息类型
enum class MessageType {
    TEXT,
    IMAGE,
    VOICE,
    VIDEO,
    SYSTEM,
    CARD,       // 个人名片
    GROUP_CARD, // 群名片
    POST_SHARE  // 帖子分享
}
