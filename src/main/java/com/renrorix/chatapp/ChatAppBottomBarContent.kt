/*
 * Builds the bottom bar content, which is drawn only while showBottomBar is true. Picking a tab
 * writes currentTab and then navigates. Tapping home also increments homeScrollKey, both when home
 * is already showing and when switching back to it.
 */
package com.renrorix.chatapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.components.BottomNavBar

/**
 * 底部导航栏 Content Lambda
 */
internal fun ChatAppBottomBarContent(
    totalUnreadMessages: Int,
    showBottomBar: MutableState<Boolean>,
    currentTab: MutableState<String>,
    navController: NavHostController,
    unreadFriendRequestCount: MutableState<Int>,
    serviceChatUnreadCount: MutableState<Int>,
    homeScrollKey: MutableState<Int>,
): @Composable () -> Unit = {
    if (showBottomBar.value) {
        // totalUnreadMessages is a plain Int fixed when this lambda is built, while the other
        // counts are read from state on each recomposition.
        BottomNavBar(
            currentTab = currentTab.value,
            onTabSelected = { tab ->
                currentTab.value = tab
                navController.navigate(tab) {
                    // Popping to the start destination stops the back stack from growing as tabs
                    // switch, and saveState keeps popped tabs' state for restoreState.
                    popUpTo(navController.graph.startDestinationId) {
                        saveState = true
                    }
                    // Stops a second copy of a tab stacking when it is already on top.
                    launchSingleTop = true
                    restoreState = true
                }
            },
            totalUnreadMessages = totalUnreadMessages,
            unreadFriendRequests = unreadFriendRequestCount.value,
            unreadServiceMessages = serviceChatUnreadCount.value,
            onHomeClick = {
                if (currentTab.value == "home") {
                    // 已经在首页时点击，触发滚动到顶部
                    homeScrollKey.value = homeScrollKey.value + 1
                } else {
                    currentTab.value = "home"
                    // Uses the same options as onTabSelected.
                    navController.navigate("home") {
                        popUpTo(navController.graph.startDestinationId) {
                            saveState = true
                        }
                        launchSingleTop = true
                        restoreState = true
                    }
                    // 从其他页面切换回首页时也触发滚动到顶部
                    homeScrollKey.value = homeScrollKey.value + 1
                }
            }
        )
    }
}
