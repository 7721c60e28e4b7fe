/*
 * Packages a chat id and already encoded voice content as a suspend call that sends them as a
 * "voice" group message, without the extra flag the image request passes.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.UserRepository

class VoiceSendRequest(
    private val chatId: String,
    private val content: String
) : suspend () -> com.renrorix.chatapp.network.Result<com.renrorix.chatapp.network.dto.GroupMessageDTO>{
    override suspend fun invoke(): com.renrorix.chatapp.network.Result<com.renrorix.chatapp.network.dto.GroupMessageDTO> =
        UserRepository.sendGroupMessage(chatId, content, "voice")
}
