/*
 * Shows the new-friends screen and turns each of its three item clicks into navigation to the
 * matching detail route. Each click hands over the item's JSON. That JSON is URI-encoded so it
 * stays one path segment, and the group detail destinations decode it before parsing. The screen's
 * onRefresh is the refreshUnreadRequests callback given to the constructor.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.NewFriendsScreen

// Destination content for the new friends screen; detail routes carry the URI-encoded JSON
class NewFriendsDestination(
    private val refreshUnreadRequests: () -> Unit,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val onNavigateBack: () -> Unit = {
            navController.popBackStack()
        }
        // Example: {"a":"b/c"} becomes %7B%22a%22%3A%22b%2Fc%22%7D, with no raw slash to split the
        // route.
        val onFriendRequestClick: (String) -> Unit = { dtoJson ->
            val encoded = android.net.Uri.encode(dtoJson)
            navController.navigate("friend_request_detail/$encoded")
        }
        val onGroupInvitationClick: (String) -> Unit = { dtoJson ->
            val encoded = android.net.Uri.encode(dtoJson)
            navController.navigate("group_invitation_detail/$encoded")
        }
        val onGroupJoinRequestClick: (String) -> Unit = { dtoJson ->
            val encoded = android.net.Uri.encode(dtoJson)
            navController.navigate("group_join_request_detail/$encoded")
        }
        // All three detail routes share the same encoding, so their destinations can read the
        // argument the same way.
        NewFriendsScreen(
            onNavigateBack = onNavigateBack,
            onRefresh = refreshUnreadRequests,
            onFriendRequestClick = onFriendRequestClick,
            onGroupInvitationClick = onGroupInvitationClick,
            onGroupJoinRequestClick = onGroupJoinRequestClick
        )
    }
}
