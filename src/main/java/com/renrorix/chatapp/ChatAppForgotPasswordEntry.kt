package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.ForgotPasswordScreen

/**
 * 导航主机忘记密码页入口
 */
internal fun ChatAppForgotPasswordEntry(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ForgotPasswordScreen(
        onBack = { navController.popBackStack() },
        onResetSuccess = {
            // 重置成功后返回登录页
            navController.popBackStack("login", false)
        }
    )
}
