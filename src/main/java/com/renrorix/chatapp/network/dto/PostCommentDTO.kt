package com.renrorix.chatapp.network.dto

/**
 * 帖子评论。post_content 只在“我的评论”列表里用到（评论所属帖子的正文）。
 */
data class PostCommentDTO(
    val id: String = "",
    val post_id: String = "",
    val post_content: String = "",
    val user_id: String = "",
    val user_name: String = "",
    val user_avatar: String = "",
    val content: String = "",
    val create_time: String = ""
)
