/*
 * Shows the profile edit screen, where back pops this entry.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.ProfileEditScreen

class ProfileEditDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        transitionScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The tapped field's type is appended as the path segment after edit_field/, so a type of
        // abc gives the route edit_field/abc, pushed on top of this screen.
        ProfileEditScreen(
            onBack = { navController.popBackStack() },
            onFieldClick = { fieldType ->
                navController.navigate("edit_field/" + fieldType)
            }
        )
    }
}
