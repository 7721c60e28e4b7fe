package com.renrorix.chatapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.service.HeartbeatService
import com.renrorix.chatapp.ui.screens.LoginScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 导航主机登录页入口
 */
internal fun ChatAppLoginEntry(
    scope: CoroutineScope,
    context: Context,
    isLoggedIn: MutableState<Boolean>,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    LoginScreen(
        onLoginSuccess = {
            scope.launch { chatAppSwitchUser(context) }
            HeartbeatService.start(context)
            isLoggedIn.value = true
        },
        onRegisterClick = { navController.navigate("register") },
        onForgotPassword = { navController.navigate("forgot_password") },
        onUserAgreement = { navController.navigate("user_agreement") },
        onPrivacyPolicy = { navController.navigate("privacy_policy") }
    )
}
