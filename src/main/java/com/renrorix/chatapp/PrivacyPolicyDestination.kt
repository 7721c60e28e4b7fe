/*
 * Hosts the privacy policy screen as a navigation destination whose back action pops the current
 * entry from the shared controller and returns to the route that opened it.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.PrivacyPolicyScreen

internal class PrivacyPolicyDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        PrivacyPolicyScreen(onBack = { navController.popBackStack() })
    }

}
