package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.ChatMessageDTO

class SendImageMessageAction(
    private val chatId: String,
    private val imageUrl: String
) {
    /**
     * The image URL is sent as the message content, with type "image".
     */
    suspend operator fun invoke(): Result<ChatMessageDTO> = UserRepository.sendMessage(
        chatId = chatId,
        content = imageUrl,
        type = "image"
    )
}
