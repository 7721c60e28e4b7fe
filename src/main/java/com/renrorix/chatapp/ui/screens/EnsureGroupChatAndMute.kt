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
    // Pin comes from the screen state and mute from target, so the row carries both settings.
    val chat = LocalGroupChat(
        group_id = groupId,
        group_name = groupName.value,
        last_msg_content = "",
        last_msg_time = "",
        unread_count = 0,
        member_count = memberCount.value,
        is_pinned = isPinned.value,
        is_muted = target
    )
    // The row is ensured first so that the mute update below has a row to act on.
    localRepo.ensureGroupChatExists(chat)
    localRepo.updateGroupChatMute(groupId, target)
}
