package com.renrorix.chatapp.data

// 好友请求数据类
data class FriendRequest(
    val id: String,
    val fromUser: User,          // 申请人
    val verifyMessage: String,   // 验证消息
    val time: String,
    val status: RequestStatus = RequestStatus.PENDING,
    val isFriend: Boolean = false
)
