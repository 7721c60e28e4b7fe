/*
 * Parses the route's URI-encoded JSON argument into a GroupInvitationDTO and shows the invitation
 * detail screen for it. A missing argument becomes an empty string. Any exception from decoding or
 * Gson gives a null DTO, and then no screen is drawn and the entry is popped. Both the result and
 * go-to-chat callbacks pop the stack and then call refreshUnreadRequests.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.Gson
import com.renrorix.chatapp.network.dto.GroupInvitationDTO
import com.renrorix.chatapp.ui.screens.GroupInvitationDetailScreen

// Destination content for a group invitation; leaves if the JSON argument can't be parsed
class GroupInvitationDetailDestination(
    private val navController: NavHostController,
    private val refreshUnreadRequests: () -> Unit
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val json = backStackEntry.arguments?.getString("json") ?: ""
        val dto = try {
            // Uri.decode undoes the Uri.encode that NewFriendsDestination applies when it builds
            // this route.
            Gson().fromJson(android.net.Uri.decode(json), GroupInvitationDTO::class.java)
        } catch (e: Exception) {
            null
        }
        if (dto != null) {
            val onNavigateBack: () -> Unit = {
                navController.popBackStack()
            }
            // The pop happens first and the refresh callback from the constructor runs after it.
            val onResultDone: () -> Unit = {
                navController.popBackStack()
                refreshUnreadRequests()
            }
            val onGoToChat: () -> Unit = {
                navController.popBackStack()
                refreshUnreadRequests()
            }
            GroupInvitationDetailScreen(
                dto = dto,
                onNavigateBack = onNavigateBack,
                onResultDone = onResultDone,
                onGoToChat = onGoToChat
            )
        } else {
            // LaunchedEffect keyed on Unit runs the pop after composition rather than during it,
            // and later recompositions do not repeat it.
            LaunchedEffect(Unit) { navController.popBackStack() }
        }
    }
}
