package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrorix.chatapp.ui.screens.ProfileScreen

/**
 * Content for the profile destination. Refresh and unread state are passed in so they persist
 * outside this destination's composition.
 */
@Composable
internal fun AnimatedContentScope.ChatAppProfileContent(
    currentTab: MutableState<String>,
    profileRefreshKey: MutableState<Int>,
    navController: NavHostController,
    serviceChatUnreadCount: MutableState<Int>,
    entry: NavBackStackEntry
) {
    // Refresh profile data when this destination is shown on the profile tab
    LaunchedEffect(Unit) {
        // Only counts as a refresh when the profile tab is current. Other tabs leave the key
        // unchanged.
        if (currentTab.value == "profile") {
            // The changed key is passed to ProfileScreen, which uses it as a refresh signal.
            profileRefreshKey.value++
        }
    }
    // ProfileScreen reports unread changes back, so the shared count stays in sync.
    ProfileScreen(
        refreshKey = profileRefreshKey.value,
        onSettingsClick = { navController.navigate("settings") },
        onNearbyPeopleClick = { navController.navigate("nearby_people") },
        onMembershipClick = { navController.navigate("membership") },
        onInviteClick = { navController.navigate("invite") },
        onCustomerServiceClick = { navController.navigate("customer_service") },
        onEditProfileClick = { navController.navigate("profile_edit") },
        serviceChatUnreadCount = serviceChatUnreadCount.value,
        onServiceChatUnreadCountChange = { serviceChatUnreadCount.value = it }
    )
}
