/*
 * Turns a press-and-hold gesture into a voice recording. Each press checks microphone permission,
 * starts the recorder and tracks how far the finger moves up, and on release it either drops the
 * take or uploads it and sends it to the chat. The shared MutableState values (isRecording,
 * showCancel, recordingDuration) drive the UI and are reset whenever a recording ends. A recording
 * ends either when the finger lifts, handled in the pointer loop, or when the recorder reaches its
 * maximum length, handled in onMaxDurationReached. Uploads, dialogs and toasts run on the given
 * scope so the gesture handler does not wait on them.
 */
package com.renrorix.chatapp.ui.components

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.util.VoiceRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun PointerInputScope.voiceGestures(
    scope: CoroutineScope,
    recorder: VoiceRecorder,
    context: Context,
    hasAudioPermission: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recordingDuration: MutableState<Int>,
    isGroup: Boolean,
    sendVoiceMessage: suspend (String, String, Int) -> Result<*>,
    chatId: String,
    isRecording: MutableState<Boolean>,
    onRefreshMessages: () -> Unit,
    showMemberDialog: MutableState<Boolean>,
    showCancel: MutableState<Boolean>
) {
    // Each pass of this block handles one whole press, and returning from it goes back to waiting
    // for the next press.
    awaitEachGesture {
        val down = awaitFirstDown()
        // Without permission no recording starts, and the dialog is launched on the scope so the
        // gesture block can return at once.
        if (!checkAudioPermission(context, hasAudioPermission)) {
            scope.launch {
                showMicPermissionDialog(context, permissionLauncher)
            }
            return@awaitEachGesture
        }
        // Kept so that later moves can be measured against where the press began.
        val startY = down.position.y
        recordingDuration.value = 0
        // A null result means the recorder failed to start.
        val deferredFile = recorder.start(
            onDurationUpdate = { duration ->
                scope.launch { recordingDuration.value = duration }
            },
            // Called by the recorder when it stops on its own (max duration reached)
            onMaxDurationReached = {
                scope.launch {
                    // Upload and send happen only for an existing file with a positive duration;
                    // otherwise the state is just reset.
                    val (file, duration) = recorder.stop()
                    isRecording.value = false
                    if (file != null && file.exists() && duration > 0) {
                        val uploadResult = UserRepository.uploadVoice(file, duration, isGroup)
                        when (uploadResult) {
                            is Result.Success -> {
                                val voiceUrl = uploadResult.data
                                val sendResult = sendVoiceMessage(chatId, voiceUrl, duration)
                                handleSendResult(onRefreshMessages, context, showMemberDialog, sendResult)
                            }
                            is Result.Error -> {
                                // Sending is skipped, and the repository's error message is shown
                                // in a short toast.
                                Toast.makeText(context, "上传失败: ${uploadResult.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    showCancel.value = false
                    recordingDuration.value = 0
                }
            }
        )
        if (deferredFile == null) {
            scope.launch { showRecordStartFailedToast(context) }
            return@awaitEachGesture
        }
        isRecording.value = true
        showCancel.value = false
        // Set once a release has been handled, which ends the loop.
        var up = false
        // The loop also ends once the recorder reports max duration without a release. onMaxDurationReached
        // then does the stop, upload and state reset, so this loop must not stop the recorder
        // again.
        while (!up && !recorder.isMaxDurationReached) {
            val event = awaitPointerEvent(PointerEventPass.Main)
            // Events that carry no pointer change are skipped, and the loop waits again.
            val change = event.changes.firstOrNull() ?: continue
            if (!change.pressed) {
                isRecording.value = false
                val (file, duration) = recorder.stop()
                // With cancel armed by an upward slide, the take is cancelled instead of uploaded.
                if (showCancel.value) {
                    recorder.cancel()
                } else {
                    if (file != null && file.exists() && duration > 0) {
                        // Running the upload on the scope lets this gesture finish and the next
                        // press be handled while the network call is still in progress.
                        scope.launch {
                            uploadAndSendVoice(
                                file, duration, isGroup, sendVoiceMessage, chatId,
                                context, onRefreshMessages, showMemberDialog
                            )
                        }
                    } else {
                        // The too-short toast is shown only for a null file or a non-positive
                        // duration.
                        if (file == null || duration <= 0) {
                            scope.launch { showRecordTooShortToast(context) }
                        }
                    }
                }
                // This reset runs after both a cancelled and a sent take, so the next press starts
                // with a clean UI.
                showCancel.value = false
                recordingDuration.value = 0
                up = true
            } else {
                val y = change.position.y
                // Sliding the finger up more than 50px arms cancel-on-release
                val shouldCancel = (startY - y) > 50f
                // For example, a press at y=400 that moves to y=340 gives 60, which is more than
                // 50, so cancel is armed; moving back to y=380 gives 20, which clears it again.
                showCancel.value = shouldCancel
            }
        }
    }
}
