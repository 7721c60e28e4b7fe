/*
 * Exposes a Compose text state as a callback that overwrites it with each new string.
 */
package com.renrorix.chatapp.ui.screens

class InputTextUpdater(
    private val inputText: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(content: String) {
        inputText.value = content
    }
}
