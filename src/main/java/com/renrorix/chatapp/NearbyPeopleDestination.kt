/*
 * Shows the nearby-people screen. It pops the back stack on back and navigates to the "membership"
 * route when a member entry is opened.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.NearbyPeopleScreen

internal class NearbyPeopleDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        NearbyPeopleScreen(
            onBack = { navController.popBackStack() },
            onOpenMember = { navController.navigate("membership") }
        )
    }
}
