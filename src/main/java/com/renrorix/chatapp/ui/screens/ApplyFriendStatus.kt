/*
 * Propagates a friend's new status to the local repository, the friend map and each chat with that
 * user. Both states receive fresh collections so observers see the change.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalFriend

suspend fun applyFriendStatus(
    userId: String,
    status: String,
    localRepo: LocalMessageRepository,
    friendMap: MutableState<Map<String, LocalFriend>>,
    chats: MutableState<List<Chat>>
) {
    // An id missing from the map changes nothing, not even storage or chats.
    friendMap.value[userId]?.let { lf ->
        val updated = lf.copy(status = status)
        localRepo.updateFriendStatus(userId, status)
        friendMap.value = friendMap.value.toMutableMap().apply { put(userId, updated) }

        val newChats = chats.value.toMutableList().map { chat ->
            if (chat.user.id == userId) {
                chat.copy(user = chat.user.copy(status = status))
            } else chat
        }
        chats.value = newChats
    }
}
