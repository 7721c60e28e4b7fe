/*
 * Writes a mute flag into the local chat store. It builds a chat row with blank preview fields and
 * the caller's current pin state, passes it to ensureChatExists, and then sets the mute flag for
 * that chat id.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalChat

// 保存本地免打扰状态
suspend fun setLocalChatMute(localRepo: LocalMessageRepository, friend: User, target: Boolean, chatId: MutableState<String>, isPinned: MutableState<Boolean>) {
    val localChat = LocalChat(
        chatId = chatId.value,
        targetId = friend.id,
        targetName = friend.name,
        targetAvatar = friend.avatar,
        lastMessage = "",
        lastTime = "",
        unreadCount = 0,
        isPinned = isPinned.value,
        isMuted = target
    )
    localRepo.ensureChatExists(localChat)
    localRepo.updateChatMute(chatId.value, target)
}
