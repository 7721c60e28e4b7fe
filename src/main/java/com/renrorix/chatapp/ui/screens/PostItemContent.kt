/*
 * Looks up the post at a list index and hands it to CommunityPostItem, wrapping each callback so
 * it receives only the post id.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renrorix.chatapp.network.dto.PostDTO

// Renders one post, preferring locally overridden counts and like state over the server values.
class PostItemContent  (
    private val items: List<PostDTO>,
    private val commentOverrides: Map<String, Int>,
    private val likeOverrides: Map<String, Pair<Boolean, Int>>,
    private val shareOverrides: Map<String, Int>,
    private val onPostClick: (String) -> Unit,
    private val onComplaintPost: (String) -> Unit,
    private val onLikePost: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since indexing throws otherwise.
        val post = items[index]
        // Only a missing id falls back to the post's value, so an override of 0 still wins.
        val comment = commentOverrides[post.id] ?: post.comments
        // Override pairs hold the liked flag first and the count second, so an override of (true,
        // 5) on a post with likes 4 shows 5.
        val (_, count) = likeOverrides[post.id] ?: (post.is_liked to post.likes)
        val (isLiked, _) = likeOverrides[post.id] ?: (post.is_liked to post.likes)
        val share = shareOverrides[post.id] ?: post.shares
        CommunityPostItem(
            post = post,
            commentCount = comment,
            likeCount = count,
            isLiked = isLiked,
            shareCount = share,
            onClick = { onPostClick(post.id) },
            onLikeClick = { onLikePost(post.id) },
            onMoreClick = { onComplaintPost(post.id) }
        )
    }
}
