package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.UserAgreementScreen

/**
 * 导航主机用户协议页入口
 */
internal fun ChatAppUserAgreementEntry(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    UserAgreementScreen(
        onBack = { navController.popBackStack() }
    )
}
