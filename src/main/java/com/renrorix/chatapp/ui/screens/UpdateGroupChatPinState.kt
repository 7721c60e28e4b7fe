/*
 * Saves a group chat's pinned flag locally. It first ensures a local group record exists, then
 * updates the pin for that group.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalGroupChat

/**
 * 确保本地群聊记录存在后，更新其置顶状态。
 */
internal suspend fun updateGroupChatPinState(
    localRepo: LocalMessageRepository,
    groupId: String,
    target: Boolean,
    groupName: MutableState<String>,
    memberCount: MutableState<Int>,
    isMuted: MutableState<Boolean>
) {
    // The record takes its name, member count and mute flag from the current state and uses target
    // as isPinned. Its message fields are empty and its unread count is zero.
    val local = LocalGroupChat(
        groupId = groupId, groupName = groupName.value, lastMessage = "",
        lastTime = "", unreadCount = 0,
        memberCount = memberCount.value, isPinned = target, isMuted = isMuted.value
    )
    localRepo.ensureGroupChatExists(local)
    localRepo.updateGroupChatPin(groupId, target)
}
