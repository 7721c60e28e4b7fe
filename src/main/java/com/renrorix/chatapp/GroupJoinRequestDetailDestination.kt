/*
 * Parses the route's URI-encoded JSON argument into a GroupJoinRequestDTO and shows the
 * join-request detail screen. Parse failures become null, and then the entry is popped once
 * instead of drawing the screen. Finishing the request pops back and refreshes the unread counts.
 * Tapping a user opens that user's friend_detail route on top of this screen.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.Gson
import com.renrorix.chatapp.network.dto.GroupJoinRequestDTO
import com.renrorix.chatapp.ui.screens.GroupJoinRequestDetailScreen

// Destination content for a group join request; leaves if the JSON argument can't be parsed
class GroupJoinRequestDetailDestination(
    private val navController: NavHostController,
    private val refreshUnreadRequests: () -> Unit
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val json = backStackEntry.arguments?.getString("json") ?: ""
        val dto = try {
            // The argument was encoded with Uri.encode when the route was built, so it is decoded
            // before Gson reads it.
            Gson().fromJson(android.net.Uri.decode(json), GroupJoinRequestDTO::class.java)
        } catch (e: Exception) {
            null
        }
        if (dto != null) {
            val onNavigateBack: () -> Unit = {
                navController.popBackStack()
            }
            val onResultDone: () -> Unit = {
                navController.popBackStack()
                refreshUnreadRequests()
            }
            val onUserClick: (String) -> Unit = { userId ->
                if (userId.isNotEmpty()) {
                    navController.navigate("friend_detail/${userId}")
                }
            }
            GroupJoinRequestDetailScreen(
                dto = dto,
                onNavigateBack = onNavigateBack,
                onResultDone = onResultDone,
                onUserClick = onUserClick
            )
        } else {
            // Keyed on Unit, the pop runs once after composition and is not repeated on
            // recomposition.
            LaunchedEffect(Unit) { navController.popBackStack() }
        }
    }
}
