package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.dto.PostDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Loads the next page when the last visible index comes within three posts of the end
 * and no load is running while more pages remain.
 */
class LoadMoreCollector(
    private val posts: MutableState<List<PostDTO>>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pageSize: Int,
    private val currentPage: MutableState<Int>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // With 20 posts, any last visible index of 17 or above triggers a load. With fewer than
        // three posts, any index qualifies. A null index never loads.
        if (value != null && value >= posts.value.size - 3 && !loading.value && !loadingMore.value && hasMore.value) {
            loadMorePosts(scope, loadingMore, hasMore, pageSize, currentPage, posts)
        }
    }
}
