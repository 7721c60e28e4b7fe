/*
 * Shows the privacy settings screen with two actions on the shared navigation controller: back
 * pops this entry.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.PrivacySettingsScreen

class PrivacySettingsDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        transitionScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Blacklist is pushed on top of this entry, so popping from the blacklist screen lands
        // back here.
        PrivacySettingsScreen(
            onBack = { navController.popBackStack() },
            onBlacklist = { navController.navigate("blacklist") }
        )
    }
}
