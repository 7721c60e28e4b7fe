/*
 * Wraps one MediaPlayer to stream a voice clip from a URL. play prepares the player asynchronously
 * and starts it once it is prepared, then posts a main-thread runnable every 500 ms that reports
 * whole seconds played. Completion and error both stop the updates, clear isPlaying, call
 * onComplete and then release the player through stop. isPlaying becomes true before preparation
 * finishes.
 */
package com.renrorix.chatapp.util

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

class VoicePlayer {
    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var onProgressUpdate: ((Int) -> Unit)? = null
    private var progressRunnable: Runnable? = null

    var isPlaying: Boolean = false
        private set

    fun play(
        url: String,
        onProgressUpdate: ((Int) -> Unit)? = null,
        onComplete: () -> Unit = {}
    ) {
        // Releases any earlier player so each instance holds at most one MediaPlayer.
        stop()
        this.onProgressUpdate = onProgressUpdate
        isPlaying = true

        player = MediaPlayer().apply {
            // A source that cannot be set frees the player and ends playback before the error
            // goes on to the caller.
            try {
                setDataSource(url)
            } catch (e: Exception) {
                release()
                this@VoicePlayer.isPlaying = false
                throw e
            }
            // Playback and progress updates start only after prepareAsync finishes.
            setOnPreparedListener { mp ->
                mp.start()
                startProgressUpdate()
            }
            setOnCompletionListener {
                stopProgressUpdate()
                this@VoicePlayer.isPlaying = false
                onComplete()
                stop()
            }
            // Returning true marks the error as handled, so MediaPlayer does not also fire the
            // completion listener and onComplete runs once.
            setOnErrorListener { _, _, _ ->
                stopProgressUpdate()
                this@VoicePlayer.isPlaying = false
                onComplete()
                stop()
                true
            }
            prepareAsync()
        }
    }

    private fun startProgressUpdate() {
        progressRunnable = object : Runnable {
            override fun run() {
                // The loop stops rescheduling itself once the player is gone or paused; for
                // example, 2750 ms reports 2.
                player?.takeIf { it.isPlaying }?.let { mp ->
                    val currentPosition = mp.currentPosition / 1000
                    onProgressUpdate?.invoke(currentPosition)
                    handler.postDelayed(this, 500)
                }
            }
        }
        handler.post(progressRunnable!!)
    }

    private fun stopProgressUpdate() {
        progressRunnable?.let { handler.removeCallbacks(it) }
        progressRunnable = null
    }

    fun stop() {
        stopProgressUpdate()
        isPlaying = false
        player?.apply {
            try {
                // stop() throws if the player never got prepared; the error is ignored so that
                // release below still runs.
                stop()
            } catch (e: Exception) {
            }
        }
        player?.release()
        player = null
    }
}
