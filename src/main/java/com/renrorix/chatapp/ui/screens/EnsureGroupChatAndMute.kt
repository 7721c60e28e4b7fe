/*
 * Stores a new mute setting for a group in the local repository, after asking it to ensure a local
 * group chat record exists, supplying one built from the screen's current name, member count and
 * pin state with empty last-message fields and zero unread.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalGroupChat

internal suspend fun ensureGroupChatAndMute(
    localRepo: LocalMessageRepository,
    groupId: String,
    target: Boolean,
    groupName: MutableState<String>,
    memberCount: MutableState<Int>,
    isPinned: MutableState<Boolean>
) {
    val chat = LocalGroupChat(
        groupId = groupId,
        groupName = groupName.value,
        lastMessage = "",
        lastTime = "",
        unreadCount = 0,
        memberCount = memberCount.value,
        isPinned = isPinned.value,
        isMuted = target
    )
    localRepo.ensureGroupChatExists(chat)
    localRepo.updateGroupChatMute(groupId, target)
}
