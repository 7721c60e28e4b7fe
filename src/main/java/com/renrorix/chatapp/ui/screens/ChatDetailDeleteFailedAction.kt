/*
 * Removes a failed upload's record by message id and chat id, choosing the video or image upload
 * manager by message type.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.MessageType
import com.renrorix.chatapp.ui.components.ImageUploadManager
import com.renrorix.chatapp.ui.components.VideoUploadManager

internal class ChatDetailDeleteFailedAction(
    private val chat: Chat
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        if (msg.type == MessageType.VIDEO) {
            VideoUploadManager.getInstance().deleteFailedVideo(msg.id, chat.id)
        } else {
            ImageUploadManager.getInstance().deleteFailedImage(msg.id, chat.id)
        }
    }
}
