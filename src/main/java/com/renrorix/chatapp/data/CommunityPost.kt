package com.renrorix.chatapp.data

// 社区帖子数据类
data class CommunityPost(
    val id: String,
    val author: User,
    val content: String,
    val location: String = "",
    val time: String = "",
    val likes: Int = 0,
    val comments: Int = 0,
    val isLiked: Boolean = false
)
