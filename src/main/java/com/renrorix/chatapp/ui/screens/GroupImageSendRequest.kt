/*
 * Packages one group image send as a no-argument suspend function, so its holder decides when it
 * runs; the image URL is the content.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.GroupMessageDTO

class GroupImageSendRequest(
    private val chatId: String,
    private val imageUrl: String
) : suspend () -> Result<*> {
    override suspend fun invoke(): Result<GroupMessageDTO> {
        return UserRepository.sendGroupMessage(chatId, imageUrl, "image")
    }
}
