/*
 * Forwards a message by passing only its id to the supplied onForward callback.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.Message

internal class ChatDetailForwardAction(
    private val onForward: (String) -> Unit,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        onForward(message.id)
    }
}
