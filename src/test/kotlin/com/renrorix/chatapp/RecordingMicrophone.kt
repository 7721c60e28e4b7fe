package com.renrorix.chatapp

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The device's microphone under test: Robolectric's recorder writes no file, this one fills it as it starts. */
@Implements(MediaRecorder::class)
class RecordingMicrophone : ShadowMediaRecorder() {
    private var path: String? = null

    @Implementation
    override fun setOutputFile(path: String?) {
        this.path = path
        super.setOutputFile(path)
    }

    @Implementation
    override fun start() {
        super.start()
        path?.let { File(it).writeBytes(ByteArray(4096)) }
    }
}
