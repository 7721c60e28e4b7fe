/*
 * Transfers group ownership: the current user picks a member of the group in the groupId argument,
 * and on confirm the matching mockGroupChats entry gets that id as ownerId, that member gets the
 * OWNER role and every other OWNER becomes MEMBER, after which the screen pops.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.GroupRole
import com.renrorix.chatapp.data.mockGroupChats
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.ui.screens.SelectNewOwnerScreen

/**
 * SelectNewOwnerRoute —— 转让群主时选新群主
 */
internal class SelectNewOwnerRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        val myUserId = SessionManager.getUserId() ?: ""
        SelectNewOwnerScreen(
            groupId = groupId,
            myUserId = myUserId,
            onBack = { navController.popBackStack() },
            onConfirm = { newOwnerId ->
                // 转让群主：把新群主设为 ownerId，原群主变成 Member
                val idx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (idx >= 0) {
                    mockGroupChats[idx] = mockGroupChats[idx].let { chat ->
                        val newMembers = chat.members.map { m ->
                            when {
                                // This branch comes first, so the chosen member ends as OWNER even
                                // if already one; with u1 OWNER and u2 MEMBER, choosing u2 gives
                                // u1 MEMBER and u2 OWNER.
                                m.user.id == newOwnerId -> m.copy(role = GroupRole.OWNER)
                                m.role == GroupRole.OWNER -> m.copy(role = GroupRole.MEMBER)
                                else -> m
                            }
                        }
                        // ownerId and the member roles change in one copy, so both are replaced
                        // together.
                        chat.copy(ownerId = newOwnerId, members = newMembers)
                    }
                }
                navController.popBackStack()
            }
        )
    }
}
