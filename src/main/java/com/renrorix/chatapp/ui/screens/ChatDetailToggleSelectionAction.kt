/*
 * Adds or removes one message id in the selection set. Starting from {a}, id a gives {} and id b
 * gives {a, b}.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message

internal class ChatDetailToggleSelectionAction(
    private val message: Message,
    private val selectedMessages: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selectedMessages.value = if (message.id in selectedMessages.value) selectedMessages.value - message.id else selectedMessages.value + message.id
    }
}
