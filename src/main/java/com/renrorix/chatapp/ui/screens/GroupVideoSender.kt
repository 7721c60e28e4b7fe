/*
 * Sends a video with an optional caption to a group chat through optimisticGroupSend. The same
 * combined content string goes both to that call and to the server request.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import kotlinx.coroutines.CoroutineScope

class GroupVideoSender(
    private val localRepo: LocalMessageRepository,
    private val scope: CoroutineScope,
    private val friendRemarks: MutableState<Map<String, String>>
) : suspend (String, String, String) -> Result<*> {
    override suspend fun invoke(chatId: String, videoUrl: String, caption: String): Result<*> {
        // The caption is joined with a pipe: "v.mp4" and "hi" give "v.mp4|hi", while an empty
        // caption leaves just the URL.
        val content = if (caption.isNotEmpty()) "$videoUrl|$caption" else videoUrl
        return optimisticGroupSend(
            localRepo = localRepo,
            scope = scope,
            friendRemarks = friendRemarks,
            chatId = chatId,
            content = content,
            type = "video",
            sendRequest = com.renrorix.chatapp.ui.screens.GroupVideoSendRequest(chatId, content)
        )
    }
}
