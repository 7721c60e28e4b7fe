/*
 * Stores the given message in the burned-preview state holder, so any Compose reader of that state
 * sees it.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message

internal class ChatDetailBurnedPreviewSetter(
    private val burnedPreviewMessage: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        burnedPreviewMessage.value = msg
    }
}
