package com.renrorix.chatapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.RegisterScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 导航主机注册页入口
 */
internal fun ChatAppRegisterEntry(
    app: App?,
    scope: CoroutineScope,
    pendingInviterId: MutableState<String>,
    context: Context,
    isLoggedIn: MutableState<Boolean>,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    RegisterScreen(
        onRegisterSuccess = {
            pendingInviterId.value = ""
            app?.updatePendingIntent(null, emptyMap())
            scope.launch { chatAppSwitchUser(context) }
            isLoggedIn.value = true
        },
        onBack = { navController.popBackStack() },
        pendingInviterIdValue = pendingInviterId.value,
        onUserAgreement = { navController.navigate("user_agreement") },
        onPrivacyPolicy = { navController.navigate("privacy_policy") }
    )
}
