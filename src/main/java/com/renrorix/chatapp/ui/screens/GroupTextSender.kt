/*
 * Sends text to a group chat through optimisticGroupSend, as a three-argument suspend function.
 * The repository, scope and remark map given once to the constructor are reused by each call.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import kotlinx.coroutines.CoroutineScope

class GroupTextSender(
    private val localRepo: LocalMessageRepository,
    private val scope: CoroutineScope,
    private val friendRemarks: MutableState<Map<String, String>>
) : suspend (String, String, String?) -> Result<*> {
    /**
     * quoteId is not passed to optimisticGroupSend itself. It only reaches the server request,
     * where null means the message quotes nothing.
     */
    override suspend fun invoke(chatId: String, content: String, quoteId: String?): Result<*> {
        return optimisticGroupSend(
            localRepo = localRepo,
            scope = scope,
            friendRemarks = friendRemarks,
            chatId = chatId,
            content = content,
            type = "text",
            sendRequest = GroupTextSendRequest(quoteId, chatId, content)
        )
    }
}
