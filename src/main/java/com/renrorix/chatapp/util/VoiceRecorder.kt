/*
 * Records microphone audio into an AAC .m4a file in the cache directory, capped at 60 seconds by
 * MediaRecorder's max duration. start configures and starts the recorder, notes the start time and
 * posts a 500 ms main-thread ticker that reports elapsed seconds. stop ends the recording and
 * returns the file with its length, and cancel ends it and deletes the file. Reaching the cap sets
 * a flag and calls the callback from the recorder's info listener.
 */
package com.renrorix.chatapp.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File

class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private val handler = Handler(Looper.getMainLooper())
    private var startTime: Long = 0
    private var onDurationUpdate: ((Int) -> Unit)? = null
    private var durationRunnable: Runnable? = null
    private var onMaxDurationReached: (() -> Unit)? = null
    private var maxDurationReached: Boolean = false

    val isMaxDurationReached: Boolean
        get() = maxDurationReached

    fun start(
        onDurationUpdate: ((Int) -> Unit)? = null,
        onMaxDurationReached: (() -> Unit)? = null
    ): File? {
        return try {
            this.onDurationUpdate = onDurationUpdate
            this.onMaxDurationReached = onMaxDurationReached
            maxDurationReached = false
            // The millisecond timestamp gives each recording its own name.
            outputFile = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
            // From Android 12 (S) the Context constructor is used; older versions need the
            // deprecated no-arg one.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }.also { recorder = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(outputFile?.absolutePath)
                // The value is in milliseconds, so 60000 matches the 60-second limit the ticker
                // and stop also apply.
                setMaxDuration(60000)
                setOnInfoListener { mr, what, extra ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        maxDurationReached = true
                        onMaxDurationReached?.invoke()
                    }
                }
                // MediaRecorder requires prepare before start, and both come after every setter.
                prepare()
                start()
            }
            startTime = System.currentTimeMillis()
            startDurationUpdate()
            outputFile
        } catch (e: Exception) {
            e.printStackTrace()
            recorder?.release()
            recorder = null
            null
        }
    }

    private fun startDurationUpdate() {
        durationRunnable = object : Runnable {
            override fun run() {
                // Integer division truncates, so 1499 ms reports 1 second.
                val duration = ((System.currentTimeMillis() - startTime) / 1000).toInt()
                onDurationUpdate?.invoke(duration)
                // The ticker ends itself at 60 seconds or once the cap is reported, even without
                // stop.
                if (duration < 60 && !maxDurationReached) {
                    handler.postDelayed(this, 500)
                }
            }
        }
        handler.post(durationRunnable!!)
    }

    private fun stopDurationUpdate() {
        durationRunnable?.let { handler.removeCallbacks(it) }
        durationRunnable = null
    }

    /**
     * Returns the file and its duration in seconds, at most 60, or null to 0 if stopping throws;
     * then the recorder is released and the partial file deleted.
     */
    fun stop(): Pair<File?, Int> {
        return try {
            stopDurationUpdate()
            recorder?.stop()
            recorder?.release()
            recorder = null
            // Truncates, then caps at 60, since the ticker may run a little past the recorder's
            // limit.
            val duration = ((System.currentTimeMillis() - startTime) / 1000).toInt().coerceAtMost(60)
            outputFile to duration
        } catch (e: Exception) {
            e.printStackTrace()
            recorder?.release()
            recorder = null
            outputFile?.delete()
            null to 0
        }
    }

    /**
     * Errors from stop are ignored, for example on a recording that is too short; the recorder is
     * always released and the file deleted.
     */
    fun cancel() {
        try {
            stopDurationUpdate()
            recorder?.stop()
        } catch (e: Exception) {
        }
        recorder?.release()
        recorder = null
        outputFile?.delete()
    }
}
