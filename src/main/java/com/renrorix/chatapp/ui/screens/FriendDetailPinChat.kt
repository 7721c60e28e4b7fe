/*
 * Ensures a local chat record exists for the friend, built from the friend's id, name and avatar
 * and the current mute value, and then sets its pinned flag to target.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalChat

private suspend fun ensureChatExistsAndPin(
    localRepo: LocalMessageRepository,
    chatId: String,
    friend: User,
    target: Boolean,
    isMuted: MutableState<Boolean>,
) {
    localRepo.ensureChatExists(
        LocalChat(
            chatId = chatId, targetId = friend.id, targetName = friend.name,
            targetAvatar = friend.avatar, lastMessage = "", lastTime = "",
            isPinned = target, isMuted = isMuted.value
        )
    )
    // The pin is written by its own call after the existence step, so target is applied whatever
    // ensureChatExists does with the LocalChat it was given.
    localRepo.updateChatPin(chatId, target)
}
