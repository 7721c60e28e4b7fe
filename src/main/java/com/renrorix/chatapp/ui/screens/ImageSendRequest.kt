/*
 * Packages a chat id and image URL as a suspend call that sends them as an "image" group message
 * with an extra true flag.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.UserRepository

class ImageSendRequest(
    private val chatId: String,
    private val imageUrl: String
) : suspend () -> com.renrorix.chatapp.network.Result<com.renrorix.chatapp.network.dto.GroupMessageDTO>{
    override suspend fun invoke(): com.renrorix.chatapp.network.Result<com.renrorix.chatapp.network.dto.GroupMessageDTO> =
        UserRepository.sendGroupMessage(chatId, imageUrl, "image", true)
}
