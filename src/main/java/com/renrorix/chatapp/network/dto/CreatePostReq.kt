package com.renrorix.chatapp.network.dto

// --- 发布帖子 ---
data class CreatePostReq(
    val content: String,
    val images: List<String> = emptyList(),
    val location: String = ""
)
