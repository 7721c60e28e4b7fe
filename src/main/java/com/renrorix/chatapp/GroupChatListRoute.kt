package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.GroupChatListScreen

/**
 * 群聊列表页的导航内容：点击群聊进入群聊详情。
 */
internal fun GroupChatListRoute(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    GroupChatListScreen(
        onBack = { navController.popBackStack() },
        onGroupClick = { group -> navController.navigate("group_detail/${group.id}") }
    )
}
