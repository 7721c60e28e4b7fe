/*
 * Edits the announcement of the group in the groupId route argument: the current text is loaded
 * into local state and passed to the editor screen, and on save the new text is copied into the
 * matching mockGroupChats entry before navigating back.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.mockGroupChats
import com.renrorix.chatapp.ui.screens.GroupAnnouncementEditScreen

/**
 * GroupAnnouncementEditRoute —— 编辑群公告
 */
internal class GroupAnnouncementEditRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Without a groupId nothing is composed for this destination.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        // Starts empty and is filled by the load; each write recomposes the screen with the new
        // initial text.
        val announcementState = remember { mutableStateOf("") }

        // 加载当前公告
        LaunchedEffect(groupId) {
            // A failed load leaves the text empty; the effect reruns only when groupId changes.
            loadGroupAnnouncement(groupId, announcementState)
        }

        GroupAnnouncementEditScreen(
            groupId = groupId,
            initialAnnouncement = announcementState.value,
            onBack = { navController.popBackStack() },
            onSaved = { newContent ->
                // 写回 mockGroupChats 让群列表能看到
                val idx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (idx >= 0) {
                    // The entry is replaced with a copy rather than changed in place; with no
                    // matching group (idx -1) nothing is written, but the screen still pops.
                    mockGroupChats[idx] = mockGroupChats[idx]
                        .copy(announcement = newContent)
                }
                navController.popBackStack()
            }
        )
    }
}
