package com.renrorix.chatapp.data

// 名片消息（个人名片、群名片、帖子分享共用）
data class CardMessage(
    val userId: String,  // 名片对应的用户ID（群名片为群ID，帖子分享为帖子ID）
    val name: String,
    val avatar: String
)
