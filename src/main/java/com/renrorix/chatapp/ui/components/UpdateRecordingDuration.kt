/*
 * Writes a duration into shared Compose state so its observers recompose.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.runtime.MutableState

private suspend fun updateRecordingDuration(
    recordingDuration: MutableState<Int>,
    dur: Int
) {
    recordingDuration.value = dur
}
