/*
 * Plays a voice message, preferring a locally downloaded copy from the repository and falling back
 * to the remote URL.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.util.VoicePlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatDetailVoiceAction(
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // The voice URL is the part of the content before the first '|'
        val url = msg.content.split("|").getOrNull(0) ?: ""
        if (url.isNotEmpty()) {
            scope.launch {
                // The download runs inside the launched coroutine, so invoke returns at once. A
                // null local path means the URL is played directly.
                val localPath = localRepo.downloadVoiceIfNeeded(msg.id, url)
                val finalPath = localPath ?: url
                VoicePlayer().play(finalPath)
            }
        }
    }
}
