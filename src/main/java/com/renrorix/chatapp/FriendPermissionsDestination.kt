/*
 * Shows the friend permissions screen for a back-stack entry and makes its back action pop the
 * current entry off the shared navigation controller, returning to the previous screen.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.FriendPermissionsScreen

class FriendPermissionsDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        transitionScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        FriendPermissionsScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
