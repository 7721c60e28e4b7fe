package com.renrorix.chatapp.network.dto

/**
 * 收到的好友申请；status 为 "pending" 等，is_read 为是否已读。
 */
data class FriendRequestDTO(
    val id: String = "",
    val sender_name: String = "",
    val sender_avatar: String = "",
    val message: String = "",
    val request_time: String = "",
    val status: String = "pending",
    val is_read: Boolean = false
)
