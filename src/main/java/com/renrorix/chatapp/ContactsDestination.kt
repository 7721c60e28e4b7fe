/*
 * Shows the contacts tab. On entry it marks "contacts" as the current tab, and it turns the
 * screen's contact, group and add-friend actions into navigation routes.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.ContactsScreen

@Composable
fun ContactsDestination(
    composableScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    currentTab: MutableState<String>,
    navController: NavHostController
) {
    // The Unit key means this runs once each time the destination enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { currentTab.value = "contacts" }
    ContactsScreen(
        onContactClick = { user -> navController.navigate("friend_detail/${user.id}") },
        onGroupClick = { navController.navigate("group_list") },
        onAddFriend = { navController.navigate("new_friends") }
    )
}
