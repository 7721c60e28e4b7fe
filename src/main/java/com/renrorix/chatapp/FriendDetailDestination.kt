/*
 * Renders the friend-detail route. It reads userId and source from the back-stack arguments, loads
 * the user through loadFriendUser, and shows a spinner, FriendDetailScreen or a not-found message
 * depending on the resulting loading and friendUser states. The plan toggle writes into the
 * caller-owned chatList and homeRefreshKey, so other screens reading them see the change. The
 * navigation callbacks build route strings from userId for the chat, edit, complaint and payment
 * screens.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.ui.screens.FriendDetailScreen
import java.net.URLEncoder

internal class FriendDetailDestination(
    private val navController: NavHostController,
    private val chatList: MutableState<List<Chat>>,
    private val homeRefreshKey: MutableState<Int>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument falls back to an empty string, which matches no chat and is passed on
        // to the repository unchanged.
        val userId = backStackEntry.arguments?.getString("userId") ?: ""
        val source = backStackEntry.arguments?.getString("source") ?: ""
        // The isNotEmpty check stops an empty userId from counting as self when the session has no
        // id, because both sides would otherwise fall back to the empty string.
        val isSelf = userId == (SessionManager.getUserId() ?: "") && userId.isNotEmpty()
        val friendUser = remember { mutableStateOf<User?>(null) }
        // Seeded once from this user's chat entry, or false if there is none; later changes come
        // only from onPlanSelectedChange, not from chatList updates.
        val planSelected = remember { mutableStateOf(chatList.value.find { it.user.id == userId }?.isOnlinePlan ?: false) }
        val loading = remember { mutableStateOf(true) }

        // Keyed on userId, so the load runs again if the id changes; loading starts true, so the
        // spinner shows until the first load finishes.
        LaunchedEffect(userId) {
            loadFriendUser(userId, loading, friendUser)
        }

        when {
            loading.value -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
            }
            // Reached only when loading has ended with a user set; an error result leaves it null,
            // so control falls to the else branch.
            friendUser.value != null -> {
                // Updates the matching chat entry and forces the home list to refresh
                val onPlanSelectedChange: (Boolean) -> Unit = remember(userId) {
                    { selected ->
                        planSelected.value = selected
                        val chatIndex = chatList.value.indexOfFirst { it.user.id == userId }
                        if (chatIndex >= 0) {
                            val oldChat = chatList.value[chatIndex]
                            // Assigns a fresh list holding a copied Chat instead of editing the
                            // current list in place, so chatList receives a new value.
                            val list = chatList.value.toMutableList()
                            list[chatIndex] = oldChat.copy(isOnlinePlan = selected)
                            chatList.value = list
                        }
                        // Incremented even when no chat entry matched, so every toggle requests a
                        // home refresh.
                        homeRefreshKey.value += 1
                    }
                }
                // Only the report callback URL-encodes userId, because it goes into a query
                // parameter; the other routes insert it raw as a path segment.
                FriendDetailScreen(
                    user = friendUser.value!!,
                    planSelected = planSelected.value,
                    isSelf = isSelf,
                    source = source,
                    onBackClick = { navController.popBackStack() },
                    onOpenChat = { u -> navController.navigate("chat_detail/${u.id}") },
                    onEditFriendProfileClick = { navController.navigate("friend_edit/$userId") },
                    onPlanSelectedChange = onPlanSelectedChange,
                    onReportClick = {
                        val encoded = URLEncoder.encode(userId, "UTF-8")
                        navController.navigate("complaint?type=用户&id=$encoded")
                    },
                    onPaySuccess = { plan -> navController.navigate("pay_for_friend/$userId/$plan") }
                )
            }
            else -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("用户不存在", color = Color(0xFF999999))
                }
            }
        }
    }
}
