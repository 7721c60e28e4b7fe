/*
 * Renders the About screen and maps its four actions onto the nav controller: back pops one entry,
 * and each link navigates to a fixed route string (user_agreement, privacy_policy or
 * customer_service).
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.AboutScreen

/**
 * About destination. Each link pushes its route on top of About, and those screens pop back to it.
 */
internal class AboutDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // These callbacks are rebuilt on each recomposition. They capture only navController, so a
        // call pushes its route on whatever entry is current when the link is tapped.
        val navigateToUserAgreement: () -> Unit = {
            navController.navigate("user_agreement")
        }
        val navigateToPrivacyPolicy: () -> Unit = {
            navController.navigate("privacy_policy")
        }
        val navigateToCustomerService: () -> Unit = {
            navController.navigate("customer_service")
        }
        // The Boolean that popBackStack returns is ignored, so back does the same thing whether or
        // not an entry was popped.
        AboutScreen(
            onBackClick = { navController.popBackStack() },
            onUserAgreementClick = navigateToUserAgreement,
            onPrivacyPolicyClick = navigateToPrivacyPolicy,
            onCustomerServiceClick = navigateToCustomerService
        )
    }

}
