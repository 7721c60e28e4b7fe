/*
 * Sends a text message to a chat through UserRepository. It uses the quote-carrying call only when
 * a quoted message id is given, and returns that call's result as is.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.ChatMessageDTO

internal suspend fun sendChatMessage(chatId: String, content: String, quoteId: String?): Result<ChatMessageDTO> {
    return if (quoteId != null) {
        UserRepository.sendMessageWithQuote(chatId, content, quoteId)
    } else {
        UserRepository.sendMessage(chatId, content)
    }
}
