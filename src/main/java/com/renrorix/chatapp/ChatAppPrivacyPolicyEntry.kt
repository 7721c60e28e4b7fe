package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.PrivacyPolicyScreen

/**
 * 导航主机隐私政策页入口
 */
internal fun ChatAppPrivacyPolicyEntry(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    PrivacyPolicyScreen(
        onBack = { navController.popBackStack() }
    )
}
