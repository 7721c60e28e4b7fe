/*
 * Asks the server to dissolve a group; only if that call does not return an error does it delete
 * the group's local messages and group record, show a confirmation toast and call onDismissGroup
 * so the caller can close the screen.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

suspend fun dissolveGroup(
    groupId: String,
    localRepo: LocalMessageRepository,
    context: Context,
    onDismissGroup: () -> Unit
) {
    val result = UserRepository.dissolveGroupChat(groupId)
    // On an error, the toast shows the server's message and the local data stays as it is.
    if (result is Result.Error) {
        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        return
    }

    // Server side succeeded: drop the local copy of the group and its messages
    localRepo.deleteGroupMessagesByGroupId(groupId)
    localRepo.deleteGroupChat(groupId)
    Toast.makeText(context, "群聊已解散", Toast.LENGTH_SHORT).show()
    onDismissGroup()
}
