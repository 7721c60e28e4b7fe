/*
 * Shows the add-friend screen and maps its callbacks onto the navigation controller: back and a
 * completed add both pop this destination, and the nearby-people action pushes the "nearby_people"
 * route on the same back stack.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.ui.screens.AddFriendScreen

internal class AddFriendDestination(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AddFriendScreen(
            onBack = { navController.popBackStack() },
            onAddFriend = { user ->
                navController.popBackStack()
            },
            onNearbyPeople = { navController.navigate("nearby_people") }
        )
    }
}
