/*
 * Plays a voice message, using a locally cached copy from the repository when it can instead of
 * the remote URL.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.util.VoicePlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlayVoiceMessageAction(
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // Content is split on pipes and the audio URL is the first field, so content without a
        // pipe is used whole.
        val audioUrl = msg.content.split("|").getOrNull(0) ?: ""
        if (audioUrl.isNotEmpty()) {
            scope.launch {
                // When the repository returns null, playback falls back to the remote URL. A new
                // VoicePlayer is created for each play.
                val localPath = localRepo.downloadVoiceIfNeeded(msg.id, audioUrl) ?: audioUrl
                VoicePlayer().play(localPath)
            }
        }
    }
}
