/*
 * Puts a message into the preview Compose state, which recomposes any UI that reads that state.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message

internal class SetPreviewAction(
    private val previewMessageState: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        previewMessageState.value = msg
    }
}
