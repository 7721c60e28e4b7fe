/*
 * Each interaction callback replaces the caller's override map with a copy that includes the new
 * entry. Replacing the map rather than mutating it is what causes the state write to reach
 * observers of these maps.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.PostDetailScreen
import java.net.URLEncoder

/**
 * “帖子详情”路由目的地。
 *
 * 职责：
 * - 从 `NavBackStackEntry` 中提取 `postId`；
 * - 将返回/互动回调绑定到帖子详情页 `PostDetailScreen`，并把互动结果写回传入的覆盖状态；
 * - 为帖子和评论提供“投诉”入口，跳转到 `complaint?type=<类型>&id=<ID>`。
 */
@Composable
fun PostDetailDestination(
    composableScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    postCommentOverrides: MutableState<Map<String, Int>>,
    postLikeOverrides: MutableState<Map<String, Pair<Boolean, Int>>>,
    postShareOverrides: MutableState<Map<String, Int>>
) {
    // If the postId argument is missing, an empty id is passed to the screen.
    val postId = backStackEntry.arguments?.getString("postId") ?: ""
    PostDetailScreen(
        postId = postId,
        onBack = { navController.popBackStack() },
        onCommentChanged = remember { { pid: String, count: Int -> postCommentOverrides.value = postCommentOverrides.value + (pid to count) } },
        onLikeChanged = remember { { pid: String, liked: Boolean, count: Int -> postLikeOverrides.value = postLikeOverrides.value + (pid to Pair(liked, count)) } },
        onShare = remember { { pid: String, count: Int -> postShareOverrides.value = postShareOverrides.value + (pid to count) } },
        onUserClick = { userId -> navController.navigate("friend_detail/$userId") },
        onComplaintPost = { pid ->
            val encoded = URLEncoder.encode(pid, "UTF-8")
            navController.navigate("complaint?type=帖子&id=$encoded")
        },
        onComplaintComment = { cid ->
            val encoded = URLEncoder.encode(cid, "UTF-8")
            navController.navigate("complaint?type=评论&id=$encoded")
        }
    )
}
