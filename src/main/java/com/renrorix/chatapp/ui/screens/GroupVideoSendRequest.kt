/*
 * Packages one group video send as a no-argument suspend function that its holder invokes when
 * needed; the content may already include a caption.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.GroupMessageDTO

class GroupVideoSendRequest(
    private val chatId: String,
    private val content: String
) : suspend () -> Result<*> {
    override suspend fun invoke(): Result<GroupMessageDTO> {
        return UserRepository.sendGroupMessage(chatId, content, "video")
    }
}
