/*
 * Sends the given content to a chat as a message of type "voice" and returns the repository's
 * Result with the sent message DTO as it comes back.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.ChatMessageDTO

class SendVoiceMessageAction(
    private val chatId: String,
    private val content: String
) {
    suspend operator fun invoke(): Result<ChatMessageDTO> = UserRepository.sendMessage(
        chatId = chatId,
        content = content,
        type = "voice"
    )
}
