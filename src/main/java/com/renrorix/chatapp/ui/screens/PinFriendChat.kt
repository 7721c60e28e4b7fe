/*
 * Pins or unpins the chat with a friend. It gets or creates the chat id on the server, then sets
 * the pin flag there. On success it updates the caller's pin state, saves the flag locally, calls
 * onPinChange and shows a toast. If either server call fails, the flow stops with a toast and no
 * state is changed.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalChat
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun pinFriendChat(friend: User, target: Boolean, context: Context, onPinChange: (Boolean) -> Unit, isPinned: MutableState<Boolean>, isMuted: MutableState<Boolean>) {
    // Unlike muteChat, this fetches the chat id from the server on every call instead of caching
    // it in caller state.
    when (val result = UserRepository.getOrCreateChat(friend.id)) {
        is com.renrorix.chatapp.network.Result.Success -> {
            val chatId = result.data
            when (val pinResult = UserRepository.pinChat(chatId, target)) {
                is com.renrorix.chatapp.network.Result.Success -> {
                    isPinned.value = target
                    val localRepo = LocalMessageRepository.getInstance(context)
                    withContext(NonCancellable) {
                        // This row is passed to ensureChatExists with blank preview fields. It
                        // carries the current mute state, so any row it creates keeps that flag.
                        // The pin flag is then written explicitly by updateChatPin.
                        val localChat = LocalChat(
                            chatId = chatId,
                            targetId = friend.id,
                            targetName = friend.name,
                            targetAvatar = friend.avatar,
                            lastMessage = "",
                            lastTime = "",
                            unreadCount = 0,
                            isPinned = target,
                            isMuted = isMuted.value
                        )
                        localRepo.ensureChatExists(localChat)
                        localRepo.updateChatPin(chatId, target)
                    }
                    onPinChange(target)
                    Toast.makeText(context, if (target) "已置顶" else "已取消置顶", Toast.LENGTH_SHORT).show()
                }
                is com.renrorix.chatapp.network.Result.Error -> {
                    Toast.makeText(context, pinResult.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        is com.renrorix.chatapp.network.Result.Error -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }
}
