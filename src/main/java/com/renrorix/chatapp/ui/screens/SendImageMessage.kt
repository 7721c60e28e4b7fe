/*
 * Sends an image message by passing the image URL as the content, tagged with type image, and
 * returns the repository's result unchanged.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.ChatMessageDTO

internal suspend fun sendImageMessage(chatId: String, imageUrl: String) : Result<ChatMessageDTO> {
    return UserRepository.sendMessage(
        chatId = chatId,
        content = imageUrl,
        type = "image"
    )
}
