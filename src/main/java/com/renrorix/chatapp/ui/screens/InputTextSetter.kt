/*
 * Adapts a string state into a (String) -> Unit callback that overwrites the input text.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState

/** 将内容设置到输入框的 lambda */
class InputTextSetter(
    private val inputText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(content: String) {
        inputText.value = content
    }
}
