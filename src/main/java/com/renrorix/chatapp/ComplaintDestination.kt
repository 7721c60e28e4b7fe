/*
 * Reads the optional type and id query arguments of the complaint route and passes them to
 * ComplaintScreen as its initial values. Closing the screen pops one entry.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.ComplaintScreen

internal class ComplaintDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Either argument is null when the route leaves it out, and ComplaintScreen receives that
        // null unchanged.
        val type = backStackEntry.arguments
            ?.getString("type")
        val id = backStackEntry.arguments
            ?.getString("id")
        // type and id are passed only as starting values. Whatever the user changes on the screen
        // is not written back to the route.
        ComplaintScreen(
            onClose = { navController.popBackStack() },
            initialComplaintType = type,
            initialRelatedId = id
        )
    }

}
