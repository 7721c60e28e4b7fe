/*
 * Shows the single-field edit screen, passing it the field type taken from the back-stack entry's
 * arguments, and makes its back action pop this entry.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.EditFieldScreen

class EditFieldDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        transitionScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing arguments bundle or a missing fieldType key both fall back to an empty string,
        // so the screen always gets a non-null value.
        val fieldType = backStackEntry.arguments?.getString("fieldType") ?: ""
        EditFieldScreen(
            fieldType = fieldType,
            onBack = { navController.popBackStack() }
        )
    }
}
