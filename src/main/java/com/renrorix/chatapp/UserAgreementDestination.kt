/*
 * Hosts the user agreement screen as a navigation destination, and its back action pops the
 * current entry off the navigation controller's back stack to the prior route.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.UserAgreementScreen

internal class UserAgreementDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        UserAgreementScreen(onBack = { navController.popBackStack() })
    }

}
