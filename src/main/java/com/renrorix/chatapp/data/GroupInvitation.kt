package com.renrorix.chatapp.data

// 群聊邀请数据类
data class GroupInvitation(
    val id: String,
    val groupChat: GroupChat,
    val inviter: User, // 邀请人
    val message: String,
    val requestTime: String,
    val status: RequestStatus = RequestStatus.PENDING,
    val isRead: Boolean = false
)
