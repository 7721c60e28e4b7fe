package com.renrorix.chatapp.network.dto

/**
 * 帖子分页列表。
 */
data class PostListResponse(
    val list: List<PostDTO> = emptyList()
)
