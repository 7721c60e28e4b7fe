package com.renrorix.chatapp.network.dto

// --- 发表评论 ---
data class AddCommentReq(
    val content: String
)
