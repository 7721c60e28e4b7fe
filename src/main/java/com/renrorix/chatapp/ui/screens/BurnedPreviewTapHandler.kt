/*
 * Closes the burned-image preview on a tap by clearing the shared message state it is shown from.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.renrorix.chatapp.data.Message

class BurnedPreviewTapHandler(
    private val burnedPreviewMessage: MutableState<Message?>
) {
    suspend operator fun PointerInputScope.invoke() {
        // detectTapGestures keeps listening until cancelled, so every tap, not only the first,
        // sets the state back to null.
        detectTapGestures { burnedPreviewMessage.value = null }
    }
}
