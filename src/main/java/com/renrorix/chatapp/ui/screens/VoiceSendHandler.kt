/*
 * Sends a voice clip to a group chat by encoding the path and duration into one content string and
 * passing it to optimisticGroupSend.
 */
package com.renrorix.chatapp.ui.screens

import kotlinx.coroutines.CoroutineScope

class VoiceSendHandler(
    private val localRepo: com.renrorix.chatapp.data.local.LocalMessageRepository,
    private val scope: CoroutineScope,
    private val friendRemarks: androidx.compose.runtime.MutableState<Map<String, String>>
) {
    suspend operator fun invoke(chatId: String, filePath: String, durationSeconds: Int): com.renrorix.chatapp.network.Result<*> {
        // For example, path a.m4a with 7 seconds becomes "a.m4a|7", the same string used locally
        // and in the request.
        val content = "$filePath|$durationSeconds"
        return optimisticGroupSend(
            localRepo = localRepo,
            scope = scope,
            friendRemarks = friendRemarks,
            chatId = chatId,
            content = content,
            type = "voice",
            sendRequest = VoiceSendRequest(chatId, content)
        )
    }
}
