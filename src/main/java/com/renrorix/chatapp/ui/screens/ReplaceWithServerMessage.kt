/*
 * After a successful send, swaps the local placeholder message for the server's copy, reloads the
 * message list, then tries to mark the service chat as read.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.ServiceChatMessageDTO

internal suspend fun replaceWithServerMessage(
    sendRes: Result<ServiceChatMessageDTO>,
    msg: Message, content: String,
    messages: SnapshotStateList<Message>, pendingUploadIds: SnapshotStateList<String>,
    context: Context, isLoading: MutableState<Boolean>, lastMessageId: MutableState<String>
) {
    // sendRes must be a Result.Success for this cast to hold; a null payload skips the swap, but
    // the list still reloads.
    val serverMsg = (sendRes as Result.Success).data
    if (serverMsg != null) {
        // Keeps the local id when the server returns no id of its own.
        replaceMessageWithServerMsg(messages, pendingUploadIds, msg.id, serverMsg.id ?: msg.id, content)
    }
    fetchMessages(messages, context, isLoading, lastMessageId, true)
    // Marking as read is best-effort; failures are ignored
    try { UserRepository.markServiceChatRead() } catch (_: Exception) {}
}
