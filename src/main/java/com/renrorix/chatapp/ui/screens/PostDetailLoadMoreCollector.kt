/*
 * Pages comments in as the list scrolls. Each emitted last-visible index passes three early
 * returns in emit, and only then does loadMoreComments start a coroutine that fetches the next
 * page. That coroutine updates the shared Compose states the screen reads.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.PostCommentDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class PostDetailLoadMoreCollector(
    private val comments: MutableState<List<PostCommentDTO>>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val postId: String,
    private val pageSize: Int,
    private val currentPage: MutableState<Int>,
) : FlowCollector<Int?> {
    override suspend fun emit(lastVisibleIndex: Int?) {
        if (lastVisibleIndex == null) return
        // Proceeds only at the last loaded comment: with 20 comments, index 19 passes and 18
        // returns; with none loaded, any non-null index passes.
        if (lastVisibleIndex < comments.value.size - 1) return
        // Stops repeated indexes from launching overlapping fetches, and stops paging once an
        // empty page clears hasMore.
        if (loading.value || loadingMore.value || !hasMore.value) return
        loadMoreComments(scope, loadingMore, hasMore, postId, pageSize, currentPage, comments)
    }
}

/**
 * 加载下一页评论并接在列表末尾；空页表示没有更多。失败时页码不前进。
 */
private fun loadMoreComments(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    postId: String,
    pageSize: Int,
    currentPage: MutableState<Int>,
    comments: MutableState<List<PostCommentDTO>>,
) {
    // Set before launch so the next emit sees it at once; reset below even on failure.
    loadingMore.value = true
    scope.launch {
        val result = UserRepository.listPostComments(postId, currentPage.value + 1, pageSize)
        if (result is Result.Success) {
            // With currentPage 2, page 3 is requested and becomes current on success, even if
            // empty.
            currentPage.value += 1
            if (result.data.isEmpty()) hasMore.value = false else comments.value = comments.value + result.data
        }
        loadingMore.value = false
    }
}
