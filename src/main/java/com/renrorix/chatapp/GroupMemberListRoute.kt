/*
 * Shows the member list of the group in the groupId route argument, going back on request and
 * opening a member's friend detail page when one is tapped.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.GroupMemberListScreen

/**
 * GroupMemberListRoute —— 群成员列表
 */
internal class GroupMemberListRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // When groupId is absent nothing is shown; a tapped userId such as u7 navigates to
        // friend_detail/u7.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        GroupMemberListScreen(
            groupId = groupId,
            onBack = { navController.popBackStack() },
            onMemberClick = { userId ->
                navController.navigate("friend_detail/$userId")
            }
        )
    }
}
