/*
 * Shows the invite screen with a back action that pops the navigation stack.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.InviteScreen

// Destination content for the invite screen
class InviteDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        InviteScreen(
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }
}
