/*
 * Presents the storage screen as a navigation destination; tapping back pops the top back-stack
 * entry through the navigation controller it was built with.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.StorageScreen

internal class StorageDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        StorageScreen(onBackClick = { navController.popBackStack() })
    }

}
