package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.renrorix.chatapp.network.dto.PostCommentDTO

private class PostDetailCommentItemContent(
    private val list: List<PostCommentDTO>,
    private val onUserClick: (String) -> Unit,
    private val onComplaintComment: (PostCommentDTO) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below list.size or list[index] throws, so the lazy item count has to come
        // from this same list.
        val comment = list[index]
        // Cached per callback and comment so the row does not get a new lambda on every recomposition
        val onComplaint = remember(onComplaintComment, comment) { { onComplaintComment(comment) } }
        CommentItem(
            comment = comment,
            onUserClick = onUserClick,
            onComplaint = onComplaint,
        )
    }
}
