/*
 * Wraps a forward callback so that, when invoked, it receives only the bound message's id.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.Message

internal class ForwardMessageAction(
    private val onForward: (String) -> Unit,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        onForward(message.id)
    }
}
