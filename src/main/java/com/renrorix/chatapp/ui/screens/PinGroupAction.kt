/*
 * Pins or unpins a group on the server and, only on success, mirrors the change into screen state
 * and the local database, then notifies the caller and shows a toast; on a server error only the
 * error message is toasted and no state changes. The local write reuses the screen's current name,
 * member count and mute state to build a record if none exists.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalGroupChat
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun pinGroupAction(
    groupId: String,
    target: Boolean,
    context: Context,
    onPinChange: (Boolean) -> Unit,
    isPinned: MutableState<Boolean>,
    groupName: MutableState<String>,
    memberCount: MutableState<Int>,
    isMuted: MutableState<Boolean>
) {
    when (val result = UserRepository.pinGroup(groupId, target)) {
        is Result.Success -> {
            isPinned.value = target
            val localRepo = LocalMessageRepository.getInstance(context)
            // NonCancellable lets the local write finish even if the calling coroutine is
            // cancelled after the server accepted the change, keeping the local pin in step with
            // the server.
            withContext(NonCancellable) {
                updateGroupChatPin(localRepo, groupId, target, groupName, memberCount, isMuted)
            }
            onPinChange(target)
            Toast.makeText(context, if (target) "已置顶" else "已取消置顶", Toast.LENGTH_SHORT).show()
        }
        is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}

// Makes sure the local group chat row exists, then stores the new pin state.
private suspend fun updateGroupChatPin(
    localRepo: LocalMessageRepository,
    groupId: String,
    target: Boolean,
    groupName: MutableState<String>,
    memberCount: MutableState<Int>,
    isMuted: MutableState<Boolean>
) {
    val chat = LocalGroupChat(
        groupId = groupId,
        groupName = groupName.value,
        lastMessage = "",
        lastTime = "",
        unreadCount = 0,
        memberCount = memberCount.value,
        isPinned = target,
        isMuted = isMuted.value
    )
    localRepo.ensureGroupChatExists(chat)
    localRepo.updateGroupChatPin(groupId, target)
}
