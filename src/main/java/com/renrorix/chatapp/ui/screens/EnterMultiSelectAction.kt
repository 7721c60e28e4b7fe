/*
 * Puts the screen into multi-select mode with only this message selected, by writing two shared
 * Compose states each time the callback is invoked.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.data.Message

internal class EnterMultiSelectAction(
    private val message: Message,
    private val isMultiSelectModeState: MutableState<Boolean>,
    private val selectedMessagesState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        setMultiSelectMode(isMultiSelectModeState, true)
        setSelectedMessages(selectedMessagesState, setOf(message.id))
    }
}
