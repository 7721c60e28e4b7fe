/*
 * Removes a failed upload by sending it to the video or image upload manager, keyed by the message
 * id and the group's id.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.MessageType
import com.renrorix.chatapp.ui.components.ImageUploadManager
import com.renrorix.chatapp.ui.components.VideoUploadManager

internal class DeleteFailedUploadAction(
    private val group: GroupChat
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // Any type other than VIDEO falls through to the image manager, not just images.
        if (msg.type == MessageType.VIDEO) {
            VideoUploadManager.getInstance().deleteFailedVideo(msg.id, group.id)
        } else {
            ImageUploadManager.getInstance().deleteFailedImage(msg.id, group.id)
        }
    }
}
