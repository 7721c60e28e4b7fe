/*
 * Shows one friend request, decoded from the "json" navigation argument, and wires its accept and
 * reject actions. Both actions pop the screen and call refreshUnreadRequests first. Accepting also
 * starts a coroutine in the caller's scope that merges the server chat list into the local
 * repository. When that merge ends, it increments homeRefreshKey, so composables that read that
 * state recompose. The coroutine runs after the pop, so its work is not tied to this screen's
 * lifetime.
 */
package com.renrorix.chatapp

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.Gson
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.deduplicateAndInsert
import com.renrorix.chatapp.data.local.entity.LocalChat
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.FriendRequestDTO
import com.renrorix.chatapp.ui.screens.FriendRequestDetailScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FriendRequestDetailDestination(
    private val navController: NavHostController,
    private val refreshUnreadRequests: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val homeRefreshKey: MutableState<Int>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing "json" argument becomes an empty string; that, or any decode or parse failure,
        // leaves request null, and the screen then pops itself once, from an effect at the else branch.
        val jsonStr = backStackEntry.arguments?.getString("json") ?: ""
        val request = try {
            // Uri.decode reverses percent-encoding before Gson maps the text onto
            // FriendRequestDTO.
            val decoded = Uri.decode(jsonStr)
            Gson().fromJson(decoded, FriendRequestDTO::class.java)
        } catch (e: Exception) {
            null
        }
        if (request != null) {
            FriendRequestDetailScreen(
                request = request,
                onBack = { navController.popBackStack() },
                onAccepted = {
                    navController.popBackStack()
                    refreshUnreadRequests()
                    // Pull the server chat list into local storage, then bump the home refresh key
                    scope.launch {
                        val localDao = LocalMessageRepository.getInstance(context)
                        // If listChats does not succeed, nothing is written locally, but the
                        // refresh key below is still incremented.
                        when (val result = UserRepository.listChats()) {
                            is Result.Success -> {
                                // Hidden chats are included so that a hidden chat already stored
                                // goes down the existing-chat branch instead of being inserted
                                // again.
                                val localChats = localDao.getAllLocalChatsIncludeHidden()
                                // The map is keyed by chatId; with duplicate ids, associateBy
                                // keeps the last chat in the list.
                                val localMap = localChats.associateBy { it.chatId }
                                for (dto in result.data) {
                                    // Server entries with an empty target, or whose target is the
                                    // signed-in user, are skipped entirely.
                                    if (dto.target_id.isEmpty() || dto.target_id == SessionManager.getUserId()) continue
                                    val existing = localMap[dto.id]
                                    // An unknown chat gets a row built from the server fields, and
                                    // then its message list is fetched and merged.
                                    if (existing == null) {
                                        localDao.ensureChatExists(
                                            LocalChat(
                                                chatId = dto.id,
                                                targetId = dto.target_id,
                                                targetName = dto.target_name,
                                                targetAvatar = dto.target_avatar,
                                                lastMessage = dto.last_message,
                                                lastTime = dto.last_time,
                                                unreadCount = dto.unread_count,
                                                isMuted = dto.is_muted,
                                            )
                                        )
                                        // A failed message fetch leaves the new chat row without
                                        // messages; nothing retries it here.
                                        when (val msgResult = UserRepository.listMessages(dto.id)) {
                                            is Result.Success -> localDao.deduplicateAndInsert(msgResult.data, dto.id)
                                            else -> {}
                                        }
                                    } else {
                                        // For a known chat, the unread count is taken from the
                                        // server on every pass, even when nothing else changed.
                                        localDao.syncUnreadCount(dto.id, dto.unread_count)
                                        // Messages are refetched only when the preview text
                                        // differs, for example local "hi" against server "ok". A
                                        // newer message with the same text as the stored preview
                                        // is not detected.
                                        if (existing.lastMessage != dto.last_message) {
                                            localDao.updateChatLastMessage(dto.id, dto.last_message, dto.last_time, 0)
                                            when (val msgResult = UserRepository.listMessages(dto.id)) {
                                                is Result.Success -> localDao.deduplicateAndInsert(msgResult.data, dto.id)
                                                else -> {}
                                            }
                                        }
                                    }
                                }
                            }
                            else -> {}
                        }
                        // Runs once after the whole merge, whatever its outcome, for example 3
                        // becomes 4.
                        homeRefreshKey.value = homeRefreshKey.value + 1
                    }
                },
                onRejected = {
                    navController.popBackStack()
                    refreshUnreadRequests()
                },
            )
        } else {
            // Keying on Unit runs the pop once while this branch stays in composition, so
            // recompositions do not pop the stack repeatedly.
            LaunchedEffect(Unit) { navController.popBackStack() }
        }
    }
}
