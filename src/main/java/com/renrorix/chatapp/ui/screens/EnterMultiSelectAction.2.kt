package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message

class EnterMultiSelectAction(
    private val message: Message,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val selectedMessages: MutableState<Set<String>>
) : () -> Unit {

    override fun invoke() {
        isMultiSelectMode.value = true
        // Replaces any earlier selection, so the new mode starts with only this message selected.
        selectedMessages.value = setOf(message.id)
    }
}
