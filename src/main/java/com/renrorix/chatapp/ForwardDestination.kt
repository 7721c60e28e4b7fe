/*
 * Reads a comma-separated id list and a group flag from the route arguments and passes them to the
 * forward screen, whose back action pops the stack.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.ForwardScreen

internal class ForwardDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument becomes "", which split turns into [""]; the filter then leaves an
        // empty list.
        val messageIds = backStackEntry.arguments?.getString("messageIds") ?: ""
        val conversationIds = messageIds.split(",").filter { it.isNotEmpty() }
        // Only the exact string "true" counts as set.
        val isConversations = backStackEntry.arguments?.getString("isGroup") == "true"
        ForwardScreen(
            conversationIds = conversationIds,
            isConversations = isConversations,
            onBack = { navController.popBackStack() },
            onForwardComplete = {}
        )
    }
}
