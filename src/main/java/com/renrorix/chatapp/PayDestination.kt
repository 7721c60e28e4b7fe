/*
 * Shows the payment screen for the plan named in the route. On success it refreshes the global
 * current user from the server while returning to the previous page.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.currentUser
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.ui.screens.PayScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PayDestination(
    private val navController: NavHostController,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing plan argument falls back to "monthly".
        val planName = backStackEntry.arguments?.getString("plan") ?: "monthly"
        PayScreen(
            plan = planName,
            onBack = { navController.popBackStack() },
            onPaySuccess = {
                // 支付成功后刷新用户信息
                scope.launch {
                    // The pop below does not wait for this call. A failed profile fetch leaves
                    // currentUser unchanged.
                    val profileResult = UserRepository.getProfile()
                    if (profileResult is Result.Success) {
                        currentUser.value = profileResult.data
                    }
                }
                navController.popBackStack()
            }
        )
    }
}
