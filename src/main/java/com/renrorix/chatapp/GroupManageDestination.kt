package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.mockGroupChats
import com.renrorix.chatapp.ui.screens.GroupManageScreen
import java.net.URLEncoder

// Destination content for the group management screen
class GroupManageDestination(private val navController: NavHostController) {
    /**
     * Renders the management screen for the group in the "groupId" argument, with owner and
     * join-verification flags read from the same entry.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing id becomes "", which matches no group, so disbanding only pops back.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: ""
        val isOwner = backStackEntry.arguments?.getBoolean("isOwner") ?: false
        val isVerifyJoin = backStackEntry.arguments?.getBoolean("isVerifyJoin") ?: false
        val onBack: () -> Unit = {
            navController.popBackStack()
        }
        val onSelectNewOwner: () -> Unit = {
            navController.navigate("select_new_owner/${groupId}")
        }
        val onAddAdmin: () -> Unit = {
            navController.navigate("add_group_admin/${groupId}")
        }
        val onRemoveAdmin: () -> Unit = {
            navController.navigate("remove_group_admin/${groupId}")
        }
        // Runs after the server dissolved the group. It is removed from mockGroupChats before
        // navigating, so the list screen finds it already gone; without the group list on the
        // stack (opened from a group or from settings) it pops back to home.
        val onDisband: () -> Unit = {
            val groupIndex = mockGroupChats.indexOfFirst { it.id == groupId }
            if (groupIndex >= 0) {
                mockGroupChats.removeAt(groupIndex)
            }
            navController.popBackStack("group_list", inclusive = false) ||
                navController.popBackStack("home", inclusive = false)
        }
        GroupManageScreen(
            groupId = groupId,
            isOwner = isOwner,
            verifyJoin = isVerifyJoin,
            onBack = onBack,
            onNavigateToTransferOwner = onSelectNewOwner,
            onNavigateToAddAdmin = onAddAdmin,
            onNavigateToRemoveAdmin = onRemoveAdmin,
            onDismissGroup = onDisband,
            onComplaint = {
                val encodedId = URLEncoder.encode(groupId, "UTF-8")
                navController.navigate("complaint?type=群聊&id=${encodedId}")
            }
        )
    }
}
