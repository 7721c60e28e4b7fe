package com.renrorix.chatapp.network.dto

/**
 * 我发出的好友申请；created_at 为 ISO 时间 "yyyy-MM-dd'T'HH:mm:ss"。
 */
data class OutgoingFriendRequestDTO(
    val target_id: String = "",
    val status: String = "pending",
    val created_at: String = ""
)
