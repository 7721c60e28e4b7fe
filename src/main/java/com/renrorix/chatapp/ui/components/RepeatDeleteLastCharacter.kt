/*
 * Removes the last code point on each pass, writing the shorter text to both textFieldValue and
 * onTextChanged.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.Ref

/**
 * 连续删除最后一个字符 - 协程函数，在长按时循环执行删除
 */
internal suspend fun repeatDeleteLastCharacter(
    isPressed: Ref.BooleanRef,
    onTextChanged: (String) -> Unit,
    textFieldValue: MutableState<TextFieldValue>,
) {
    var firstTime = true
    while (isPressed.element && textFieldValue.value.text.isNotEmpty()) {
        val currentText = textFieldValue.value.text
        if (currentText.codePointCount(0, currentText.length) > 0) {
            // Stepping back one code point removes a surrogate pair whole. For example, with "ab"
            // plus an emoji (length 4), the substring ends at 2.
            val newText = currentText.substring(
                0,
                currentText.offsetByCodePoints(currentText.length, -1)
            )
            textFieldValue.value = textFieldValue.value.copy(text = newText)
            onTextChanged(newText)
        } else {
            break
        }
        // 首次延迟300ms，后续50ms
        kotlinx.coroutines.delay(if (firstTime) 300 else 50)
        firstTime = false
    }
}
