/*
 * Lets the current user choose members to remove from the group in the groupId argument; on
 * confirm the screen pops and those users are dropped from both the member list and the admin id
 * list of the matching mockGroupChats entry.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.mockGroupChats
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.ui.screens.SelectMemberForRemoveScreen

/**
 * SelectMemberForRemoveRoute —— 选择要踢出的成员
 */
internal class SelectMemberForRemoveRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        // With no session user id the screen gets an empty string.
        val myUserId = SessionManager.getUserId() ?: ""
        SelectMemberForRemoveScreen(
            groupId = groupId,
            myUserId = myUserId,
            onBack = { navController.popBackStack() },
            onConfirm = { removedIds ->
                navController.popBackStack()
                val idx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (idx >= 0) {
                    // For removedIds [u2] with members u1, u2, u3 and admins [u2], the copy keeps
                    // members u1, u3 and no admins.
                    mockGroupChats[idx] = mockGroupChats[idx].let { chat ->
                        val newMembers = chat.members.filterNot { m ->
                            m.user.id in removedIds
                        }
                        val newAdmins = chat.admins.filterNot { id ->
                            id in removedIds
                        }
                        chat.copy(admins = newAdmins, members = newMembers)
                    }
                }
            }
        )
    }
}
