package com.renrorix.chatapp.data

// 校园帖子数据类
data class CampusPost(
    val id: String,
    val content: String = ""
)
