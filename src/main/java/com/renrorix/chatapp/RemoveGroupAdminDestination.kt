/*
 * Shows the screen for demoting group admins and, on confirm, writes the change into the in-memory
 * mockGroupChats list before leaving. The route's groupId argument picks the group. The confirm
 * callback gets the chosen user ids, removes them from the group's admin list, sets the matching
 * members back to MEMBER and then pops back.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.GroupRole
import com.renrorix.chatapp.data.mockGroupChats
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.ui.screens.RemoveGroupAdminScreen

// Destination content for removing group admins; updates the mock group data
class RemoveGroupAdminDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Without a groupId argument the composable returns at once and draws no screen.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        val currentUserId = SessionManager.getUserId() ?: ""
        val onBack: () -> Unit = {
            navController.popBackStack()
        }
        RemoveGroupAdminScreen(
            groupId = groupId,
            currentUserId = currentUserId,
            onNavigateBack = onBack,
            onConfirm = { removeIds ->
                val groupIndex = mockGroupChats.indexOfFirst { it.id == groupId }
                if (groupIndex >= 0) {
                    val group = mockGroupChats[groupIndex]
                    // Subtracting a set removes every occurrence of each id. Example: admins [a,
                    // b, c] minus {b} gives [a, c].
                    val updatedAdmins = group.admins - removeIds.toSet()
                    // Only members whose user id is in removeIds become MEMBER, and the rest keep
                    // their role.
                    val updatedMembers = group.members.map { member ->
                        if (member.user.id in removeIds) member.copy(role = GroupRole.MEMBER)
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
