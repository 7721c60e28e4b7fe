/*
 * Wraps an optional ExoPlayer, settable only within this module, for playback control; while none
 * is attached, commands do nothing and queries return zero or false.
 */
package com.renrorix.chatapp.ui.components

import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerController {
    var player: ExoPlayer? = null
        internal set

    fun play() { player?.play() }
    fun pause() { player?.pause() }
    fun seekTo(positionMs: Long) { player?.seekTo(positionMs) }
    fun getCurrentPosition(): Long = player?.currentPosition ?: 0L
    fun getDuration(): Long = player?.duration ?: 0L
    fun isPlaying(): Boolean = player?.isPlaying ?: false
    fun release() {
        player?.release()
        player = null
    }
}
