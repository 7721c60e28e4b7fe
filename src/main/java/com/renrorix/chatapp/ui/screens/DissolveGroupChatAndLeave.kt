/*
 * Asks the server to dissolve the group chat, and only if that succeeds removes its local messages
 * and chat record, shows a toast, then calls onBack.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

internal suspend fun dissolveGroupChatAndLeave(
    groupId: String,
    localRepo: LocalMessageRepository,
    context: Context,
    onBack: () -> Unit
) {
    when (val result = UserRepository.dissolveGroupChat(groupId)) {
        is Result.Error -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            // Returning here keeps the local chat and messages when the server refuses, so nothing
            // is removed on failure.
            return
        }
        is Result.Success -> Unit
    }
    localRepo.deleteGroupMessagesByGroupId(groupId)
    localRepo.deleteGroupChat(groupId)
    Toast.makeText(context, "已退出群聊", Toast.LENGTH_SHORT).show()
    onBack()
}
