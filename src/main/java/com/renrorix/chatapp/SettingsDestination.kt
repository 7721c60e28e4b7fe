/*
 * Builds the settings screen for a back-stack entry and turns most of its menu actions into route
 * pushes on the shared navigation controller, with back popping this entry. Tapping an owned group
 * opens group management with isOwner=true and isVerifyJoin=false in the route's query. Logout and
 * account deletion both run in the injected coroutine scope and end in the shared login state.
 * Deletion first detaches the heartbeat logout listener and stops the services, then clears the
 * polling flows and the user's local data, and only then marks the user logged out.
 */
package com.renrorix.chatapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.local.AppDatabase
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.service.HeartbeatManager
import com.renrorix.chatapp.service.HeartbeatService
import com.renrorix.chatapp.service.MessagePollingService
import com.renrorix.chatapp.ui.screens.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SettingsDestination(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val isLoggedInState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        transitionScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        SettingsScreen(
            onBack = { navController.popBackStack() },
            onProfileEdit = { navController.navigate("profile_edit") },
            onAccountSecurity = { navController.navigate("account_security") },
            onFriendPermissions = { navController.navigate("friend_permissions") },
            onPrivacy = { navController.navigate("privacy") },
            onYouthMode = { navController.navigate("youth_mode") },
            onNotification = { navController.navigate("notification") },
            onStorage = { navController.navigate("storage") },
            onAbout = { navController.navigate("about") },
            onLogout = {
                scope.launch {
                    // Launched in the injected scope so the click handler returns at once, passing
                    // logout the same login state and context that deletion uses.
                    logout(isLoggedInState, context)
                }
            },
            onAccountDeleted = { userId ->
                scope.launch {
                    // The as? cast below means stopMessageService is skipped when the application
                    // context is not an App instance.
                    HeartbeatManager.getInstance(context).setLogoutListener(null)
                    HeartbeatService.stop(context)
                    (context.applicationContext as? App)?.stopMessageService()
                    // Suspends this coroutine for 500 ms between the stop requests and the
                    // clearing of flows and the database; the UI thread is not blocked.
                    delay(500)
                    MessagePollingService.clearAllFlows()
                    // An empty userId skips closing the database and clearing local messages,
                    // while services are still stopped and the login state still reset.
                    if (userId.isNotEmpty()) {
                        AppDatabase.closeUserDatabase(context, userId)
                        val localRepo = LocalMessageRepository.getInstance(context)
                        localRepo.clearDb()
                    }
                    // Set last, so logged-out state is published only after services are stopped
                    // and any local data is cleared.
                    isLoggedInState.value = false
                }
            },
            onComplaint = { navController.navigate("complaint") },
            onOwnedGroupClick = { groupId ->
                navController.navigate("group_manage/" + groupId + "?isOwner=true&isVerifyJoin=false")
            }
        )
    }
}
