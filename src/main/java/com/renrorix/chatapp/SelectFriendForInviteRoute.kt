/*
 * Lets the user pick a friend to invite into the group in the groupId argument; the
 * comma-separated memberIds argument tells the screen who is already in, and confirming pops the
 * screen and appends the chosen user to that group in mockGroupChats as an ordinary member.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.GroupMember
import com.renrorix.chatapp.data.GroupRole
import com.renrorix.chatapp.data.mockGroupChats
import com.renrorix.chatapp.ui.screens.SelectFriendForInviteScreen

/**
 * SelectFriendForInviteRoute —— 邀请好友选择器
 */
internal class SelectFriendForInviteRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        val memberIdsParam = backStackEntry.arguments?.getString("memberIds") ?: ""
        // Splitting an empty string would yield one blank id, so an absent or empty argument maps
        // to an empty list; u1,u2 gives [u1, u2].
        val memberIds = if (memberIdsParam.isEmpty()) emptyList()
                        else memberIdsParam.split(",")
        SelectFriendForInviteScreen(
            groupId = groupId,
            memberIds = memberIds,
            onBack = { navController.popBackStack() },
            onConfirm = { user ->
                navController.popBackStack()
                // 找到群后把新成员追加进去（已是成员则不变）
                val idx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (idx >= 0) {
                    val chat = mockGroupChats[idx]
                    // Matching is by user id, so re-inviting an existing member changes nothing,
                    // including their role.
                    if (chat.members.none { it.user.id == user.id }) {
                        val newMember = GroupMember(user = user, role = GroupRole.MEMBER)
                        mockGroupChats[idx] = chat.copy(members = chat.members + newMember)
                    }
                }
            }
        )
    }
}
