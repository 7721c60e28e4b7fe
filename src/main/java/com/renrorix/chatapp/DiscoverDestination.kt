/*
 * Shows the discover feed as a navigation destination. On entry it marks the discover tab as
 * current, gives the screen the shared refresh key and the per-post override maps, and turns each
 * screen action into a route. Like changes flow back into the shared like-override map.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.DiscoverScreen
import java.net.URLEncoder

internal class DiscoverDestination(
    private val currentTab: MutableState<String>,
    private val postRefreshKey: MutableState<Long>,
    private val postCommentOverrides: MutableState<Map<String, Int>>,
    private val postLikeOverrides: MutableState<Map<String, Pair<Boolean, Int>>>,
    private val postShareOverrides: MutableState<Map<String, Int>>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val resetTab: () -> Unit = {
            currentTab.value = "discover"
        }
        // Keyed on Unit, this runs once when the destination enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            resetTab()
        }
        // Reading each state's value here makes this destination recompose whenever any of them
        // changes.
        val refreshKey = postRefreshKey.value
        val commentOverrides = postCommentOverrides.value
        val likeOverrides = postLikeOverrides.value
        val shareOverridesState = postShareOverrides.value
        // Post ids are URL-encoded before they go into the complaint query string. A like change
        // builds a new map with that post's entry added or replaced, so the state gets a new
        // value.
        DiscoverScreen(
            onPostClick = { navController.navigate("post_detail/$it") },
            onMyPostsClick = { navController.navigate("my_posts") },
            onMyCommentsClick = { navController.navigate("my_comments") },
            onPublishPostClick = { navController.navigate("publish_post") },
            onComplaintPostClick = { postId ->
                val encodedId = URLEncoder.encode(postId, "UTF-8")
                navController.navigate("complaint?type=帖子&id=$encodedId")
            },
            postCommentOverrides = commentOverrides,
            postLikeOverrides = likeOverrides,
            postShareOverrides = shareOverridesState,
            refreshKey = refreshKey,
            onLikeChanged = { pid, liked, count -> postLikeOverrides.value = postLikeOverrides.value + (pid to Pair(liked, count)) }
        )
    }

}
