/*
 * Packages one group text send as a no-argument suspend function.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.GroupMessageDTO

class GroupTextSendRequest(
    private val quoteId: String?,
    private val chatId: String,
    private val content: String
) : suspend () -> Result<*> {
    override suspend fun invoke(): Result<GroupMessageDTO> {
        // A non-null quoteId selects the quoting call. A null quoteId sends a plain message, and
        // no type argument is passed.
        return if (quoteId != null) UserRepository.sendGroupMessageWithQuote(chatId, content, quoteId) else UserRepository.sendGroupMessage(chatId, content)
    }
}
