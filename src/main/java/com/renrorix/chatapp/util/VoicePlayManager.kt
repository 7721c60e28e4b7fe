/*
 * Keeps at most one voice message playing app-wide. play stops any current playback before
 * starting a fresh VoicePlayer, and two atomic references record the active player and message id.
 * The completion wrapper clears them with compareAndSet, so a late callback from a replaced player
 * cannot wipe a newer playback's state.
 */
package com.renrorix.chatapp.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicReference

object VoicePlayManager {
    private val currentPlayer = AtomicReference<VoicePlayer?>(null)
    private val currentMessageId = AtomicReference<String?>(null)
    private val handler = Handler(Looper.getMainLooper())

    fun play(
        messageId: String,
        url: String,
        onProgressUpdate: (Int) -> Unit,
        onComplete: () -> Unit
    ) {
        stop()
        val player = VoicePlayer()
        currentPlayer.set(player)
        currentMessageId.set(messageId)
        player.play(
            url = url,
            onProgressUpdate = onProgressUpdate,
            onComplete = {
                currentPlayer.compareAndSet(player, null)
                currentMessageId.compareAndSet(messageId, null)
                onComplete()
            }
        )
    }

    fun stop() {
        val player = currentPlayer.getAndSet(null)
        currentMessageId.set(null)
        player?.stop()
    }

    fun isPlaying(messageId: String): Boolean {
        // True only when the id matches and the player has not finished or been stopped; a player
        // that is still preparing already counts as playing.
        return currentMessageId.get() == messageId && currentPlayer.get()?.isPlaying == true
    }

    fun getCurrentPlayingId(): String? = currentMessageId.get()
}
