/*
 * Shows the payment record screen, which takes no route arguments and whose only callback pops the
 * back stack.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.PaymentRecordScreen

/**
 * PaymentRecordRoute —— 支付记录
 */
internal class PaymentRecordRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PaymentRecordScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
