/*
 * Sends an image to a group chat through optimisticGroupSend, as a two-argument suspend function
 * taking the chat id and the image URL. The repository, scope and remark map given to the
 * constructor are reused by every call.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import kotlinx.coroutines.CoroutineScope

class GroupImageSender(
    private val localRepo: LocalMessageRepository,
    private val scope: CoroutineScope,
    private val friendRemarks: MutableState<Map<String, String>>
) : suspend (String, String) -> Result<*> {

    override suspend fun invoke(
        chatId: String,
        imageUrl: String
    ): Result<*> {
        // The image URL serves both as the message content and as the server request's payload.
        return optimisticGroupSend(
            localRepo = localRepo,
            scope = scope,
            friendRemarks = friendRemarks,
            chatId = chatId,
            content = imageUrl,
            type = "image",
            sendRequest = GroupImageSendRequest(chatId, imageUrl)
        )
    }
}
