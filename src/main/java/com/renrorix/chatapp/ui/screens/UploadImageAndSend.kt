/*
 * Uploads an image file, sends the returned URL as a chat message and refreshes the list,
 * reporting failures through errMsg instead of throwing them.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

import java.io.File

import kotlin.jvm.internal.Ref

internal suspend fun uploadImageAndSend(
    file: File, errMsg: Ref.ObjectRef<String?>, messages: SnapshotStateList<Message>,
    context: Context, isLoading: MutableState<Boolean>, lastMessageId: MutableState<String>
) {
    try {
        val uploadRes = UserRepository.uploadKefuImage(file)
        // An upload error stores its message and returns before anything is sent.
        val imageUrl = when (uploadRes) {
            is Result.Success -> uploadRes.data
            is Result.Error -> { errMsg.element = uploadRes.message; return }
        }
        val sendRes = UserRepository.sendChatMessage(imageUrl)
        // A send error also returns early, so the list is not refreshed.
        if (sendRes is Result.Error) { errMsg.element = sendRes.message; return }
        // This line is reached only when both calls succeed, and every failure path returns, so
        // the mark-read call below also runs only on success.
        fetchMessages(messages, context, isLoading, lastMessageId, true)
    } catch (e: Exception) { errMsg.element = e.message; return }
    // Marking as read is best-effort; failures are ignored
    try { UserRepository.markServiceChatRead() } catch (_: Exception) {}
}
