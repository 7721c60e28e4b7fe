/*
 * Sends a video message with the content passed through unchanged, tagged with type video, and
 * returns the repository's result to the caller.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.ChatMessageDTO

internal suspend fun sendVideoMessage(chatId: String, content: String) : Result<ChatMessageDTO> {
    return UserRepository.sendMessage(
        chatId = chatId,
        content = content,
        type = "video"
    )
}
