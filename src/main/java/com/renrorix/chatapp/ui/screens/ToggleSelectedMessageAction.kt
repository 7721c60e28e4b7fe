/*
 * Toggles one message's id in the set of selected ids: it adds the id if absent and removes it if
 * present.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message

internal class ToggleSelectedMessageAction(
    private val message: Message,
    private val selectedMessagesState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned instead of mutating the old one, so the MutableState sees a
        // changed value and triggers recomposition.
        selectedMessagesState.value = if (selectedMessagesState.value.contains(message.id)) {
            selectedMessagesState.value - message.id
        } else {
            selectedMessagesState.value + message.id
        }
    }
}
