/*
 * Stores the tapped message in a Compose state so that a burn-after-read preview reading that
 * state can show it.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message

internal class SetBurnedPreviewAction(
    private val burnedPreviewMessageState: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        burnedPreviewMessageState.value = msg
    }
}
