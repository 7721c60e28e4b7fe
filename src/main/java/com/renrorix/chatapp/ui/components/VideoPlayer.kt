/*
 * Builds one ExoPlayer per videoUrl, hands it to the controller and renders it into a SurfaceView.
 * A new URL creates and prepares a new player. The DisposableEffect then moves the listener and
 * controller onto that player, and the position-polling loop restarts for it. Playing state,
 * duration and position reach the caller only through the three callbacks.
 */
package com.renrorix.chatapp.ui.components

import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/**
 * 视频播放器：ExoPlayer 渲染到 SurfaceView，并把播放器交给 controller 供外部控制。
 * 播放状态、时长、进度通过回调上报（进度每 500ms 一次）。
 */
@Composable
fun VideoPlayer(
    videoUrl: String,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = true,
    controller: VideoPlayerController = remember { VideoPlayerController() },
    onPlayingChanged: (Boolean) -> Unit = {},
    onDurationChanged: (Long) -> Unit = {},
    onPositionChanged: (Long) -> Unit = {}
) {
    val context = LocalContext.current
    // The player is remembered per videoUrl, and autoPlay is read only when it is built, so
    // changing autoPlay later does not affect a player that already exists.
    val player = remember(videoUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(videoUrl))
            playWhenReady = autoPlay
            prepare()
        }
    }

    DisposableEffect(player) {
        controller.player = player
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                onPlayingChanged(isPlaying)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Duration is reported only once the player is READY and the length is known.
                // Before that, duration is C.TIME_UNSET.
                if (playbackState == Player.STATE_READY && player.duration != C.TIME_UNSET) {
                    onDurationChanged(player.duration)
                }
            }
        }
        player.addListener(listener)
        // On dispose the listener is removed before controller.release, so no more callbacks reach
        // this composable's lambdas.
        onDispose {
            player.removeListener(listener)
            controller.release()
        }
    }

    // Reports currentPosition every 500ms for as long as this player stays in composition. The
    // loop ends only when the effect is cancelled, either by disposal or by a new player key.
    LaunchedEffect(player) {
        while (true) {
            onPositionChanged(player.currentPosition)
            delay(500)
        }
    }

    // The SurfaceView is created in factory and attached to the player as it is created.
    AndroidView(
        factory = { ctx -> SurfaceView(ctx).also { player.setVideoSurfaceView(it) } },
        modifier = modifier
    )
}
