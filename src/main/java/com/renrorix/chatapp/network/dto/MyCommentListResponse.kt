package com.renrorix.chatapp.network.dto

/**
 * 我的评论分页列表。
 */
data class MyCommentListResponse(
    val list: List<PostCommentDTO> = emptyList()
)
