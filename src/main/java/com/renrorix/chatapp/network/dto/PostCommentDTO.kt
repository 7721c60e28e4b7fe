package com.renrorix.chatapp.network.dto

/**
 * 帖子评论。
 */
data class PostCommentDTO(
    val id: String = ""
)
