/*
 * Wraps the customer service screen as a callable navigation destination; its back action pops the
 * top entry of the controller's back stack and returns to the previous route.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.CustomerServiceScreen

internal class CustomerServiceDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        CustomerServiceScreen(onBackClick = { navController.popBackStack() })
    }

}
