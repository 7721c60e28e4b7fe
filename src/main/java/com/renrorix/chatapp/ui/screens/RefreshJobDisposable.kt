/*
 * Cancels the stored refresh job when its DisposableEffect is disposed. A null job is skipped, and
 * the holder itself is not cleared.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class RefreshJobDisposable(private val refreshJob: MutableState<Job?>) :
    DisposableEffectResult {
    override fun dispose() {
        refreshJob.value?.cancel()
    }
}
