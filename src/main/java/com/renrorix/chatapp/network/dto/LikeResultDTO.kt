package com.renrorix.chatapp.network.dto

/**
 * 点赞/取消点赞后的状态。
 */
data class LikeResultDTO(
    val is_liked: Boolean = false,
    val likes: Int = 0
)
