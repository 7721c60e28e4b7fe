package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.PayScreen

/**
 * Route pay_for_friend/{userId}/{plan}: pays a membership plan for the friend userId, opened from
 * the friend's page. The order is created for that friend; on success the page is popped.
 */
internal class PayForFriendDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val userId = backStackEntry.arguments?.getString("userId") ?: ""
        val plan = backStackEntry.arguments?.getString("plan") ?: "monthly"
        PayScreen(
            plan = plan,
            onBack = { navController.popBackStack() },
            onPaySuccess = { navController.popBackStack() },
            targetUserId = userId
        )
    }
}
