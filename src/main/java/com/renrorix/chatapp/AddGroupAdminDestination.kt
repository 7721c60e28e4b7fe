/*
 * Shows the screen for promoting group members to admin and, on confirm, writes the promotion into
 * the in-memory mockGroupChats list before leaving. The route's groupId argument picks the group.
 * The confirm callback gets the chosen user ids, appends them to the group's admin list, marks the
 * matching members as ADMIN and then pops back.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.GroupRole
import com.renrorix.chatapp.data.mockGroupChats
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.ui.screens.AddGroupAdminScreen

// Destination content for adding group admins; updates the mock group data
class AddGroupAdminDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Without a groupId argument the composable returns at once and draws no screen.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        val currentUserId = SessionManager.getUserId() ?: ""
        val onBack: () -> Unit = {
            navController.popBackStack()
        }
        AddGroupAdminScreen(
            groupId = groupId,
            currentUserId = currentUserId,
            onNavigateBack = onBack,
            onConfirm = { newAdminIds ->
                val groupIndex = mockGroupChats.indexOfFirst { it.id == groupId }
                if (groupIndex >= 0) {
                    val group = mockGroupChats[groupIndex]
                    // Example: admins [a] plus new ids [b, c] gives [a, b, c].
                    val updatedAdmins = group.admins + newAdminIds
                    // Only members whose user id was chosen get the ADMIN role, and the rest keep
                    // theirs.
                    val updatedMembers = group.members.map { member ->
                        if (member.user.id in newAdminIds) member.copy(role = GroupRole.ADMIN)
                        else member
                    }
                    // The group is replaced at the same index by a modified copy instead of being
                    // changed in place.
                    mockGroupChats[groupIndex] = group.copy(admins = updatedAdmins, members = updatedMembers)
                }
                navController.popBackStack()
            }
        )
    }
}
