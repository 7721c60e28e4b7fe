/*
 * Sends an image to a group chat through optimisticGroupSend and returns whatever Result that call
 * produces.
 */
package com.renrorix.chatapp.ui.screens

import kotlinx.coroutines.CoroutineScope

class ImageSendHandler(
    private val localRepo: com.renrorix.chatapp.data.local.LocalMessageRepository,
    private val scope: CoroutineScope,
    private val friendRemarks: androidx.compose.runtime.MutableState<Map<String, String>>
) {
    /**
     * imageUrl is both the content given to optimisticGroupSend and the payload of the request, so
     * the two never differ.
     */
    suspend operator fun invoke(chatId: String, imageUrl: String): com.renrorix.chatapp.network.Result<*> {
        return optimisticGroupSend(
            localRepo = localRepo,
            scope = scope,
            friendRemarks = friendRemarks,
            chatId = chatId,
            content = imageUrl,
            type = "image",
            sendRequest = ImageSendRequest(chatId, imageUrl)
        )
    }
}
