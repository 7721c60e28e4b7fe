/*
 * Asks the server to delete the group chat, and only if that succeeds clears its local messages
 * and chat record, shows a toast, then calls onBack.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

internal suspend fun deleteGroupChatAndLeave(
    groupId: String,
    localRepo: LocalMessageRepository,
    context: Context,
    onBack: () -> Unit
) {
    when (val result = UserRepository.deleteGroupChat(groupId)) {
        is Result.Error -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            return
        }
        is Result.Success -> Unit
    }
    // Local cleanup runs only after Success; an Error returns early, so local data stays untouched
    // when the server call fails.
    localRepo.deleteGroupMessagesByGroupId(groupId)
    localRepo.deleteGroupChat(groupId)
    Toast.makeText(context, "已退出群聊", Toast.LENGTH_SHORT).show()
    onBack()
}
