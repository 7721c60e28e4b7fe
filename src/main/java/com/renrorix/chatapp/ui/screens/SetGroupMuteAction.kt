/*
 * Sets a group's mute flag on the server and, only on success, updates the screen's mute state,
 * stores the flag locally through ensureGroupChatAndMute and shows a toast; a server error is only
 * toasted. Unlike pinGroupAction it takes no change callback.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun setGroupMuteAction(
    groupId: String,
    target: Boolean,
    context: Context,
    isMuted: MutableState<Boolean>,
    groupName: MutableState<String>,
    memberCount: MutableState<Int>,
    isPinned: MutableState<Boolean>
) {
    when (val result = UserRepository.setGroupMute(groupId, target)) {
        is Result.Success -> {
            isMuted.value = target
            val localRepo = LocalMessageRepository.getInstance(context)
            // Runs without cancellation so the local copy still records a mute the server already
            // applied.
            withContext(NonCancellable) {
                ensureGroupChatAndMute(localRepo, groupId, target, groupName, memberCount, isPinned)
            }
            Toast.makeText(context, if (target) "已开启消息免打扰" else "已关闭消息免打扰", Toast.LENGTH_SHORT).show()
        }
        is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}
