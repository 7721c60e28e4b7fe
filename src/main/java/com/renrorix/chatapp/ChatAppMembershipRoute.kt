/*
 * Renders the membership screen and maps each of its callbacks to a navigation action: back pops
 * the stack, and the other callbacks push their routes.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.MembershipScreen

/** Route: membership screen, linking to the agreement, payment and payment record screens. */
internal class ChatAppMembershipRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        MembershipScreen(
            onBack = { navController.popBackStack() },
            onAgreementClick = { navController.navigate("agreement") },
            onNavigateToPay = { planCode -> navController.navigate("pay/$planCode") },
            onPaymentRecordClick = { navController.navigate("payment_record") }
        )
    }
}
