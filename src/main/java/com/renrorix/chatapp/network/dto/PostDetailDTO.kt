/*
 * Holds the same post fields as PostDTO, plus comment_list, which holds the post's comments as
 * PostCommentDTO items.
 */
package com.renrorix.chatapp.network.dto

/**
 * Only comment_list is nullable, and it defaults to null, so callers must handle null separately
 * from an empty list.
 */
data class PostDetailDTO(
    val id: String = "",
    val user_id: String = "",
    val user_name: String = "",
    val user_avatar: String = "",
    val user_gender: String = "",
    val user_age: Int = 0,
    val content: String = "",
    val images: List<String> = emptyList(),
    val location: String = "",
    val publish_time: String = "",
    val likes: Int = 0,
    val comments: Int = 0,
    val shares: Int = 0,
    val is_liked: Boolean = false,
    val audit_status: String = "pending",
    val audit_reason: String = "",
    val comment_list: List<PostCommentDTO>? = null
)
