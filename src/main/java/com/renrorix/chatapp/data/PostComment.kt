package com.renrorix.chatapp.data

// 帖子评论数据类
data class PostComment(
    val id: String,
    val user: User,
    val content: String,
    val time: String
)
