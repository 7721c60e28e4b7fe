/*
 * Clears the shared burned-message preview state on any tap. invoke must run inside a
 * pointer-input block, where detectTapGestures suspends while it waits for taps.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.renrorix.chatapp.data.Message

internal class BurnedPreviewTapDetector(
    private val burnedPreviewMessage: MutableState<Message?>
) {
    // Any tap closes the burned-message preview
    suspend fun invoke(scope: PointerInputScope) = scope.detectTapGestures(
        onTap = { burnedPreviewMessage.value = null }
    )
}
