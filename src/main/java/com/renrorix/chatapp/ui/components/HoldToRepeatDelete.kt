/*
 * Handles one hold gesture. After the first down, a shared BooleanRef flag is set true and a
 * deletion loop is launched, while this function keeps reading pointer events until no pointer is
 * pressed.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 长按连续删除最后一个字符
 */
internal suspend fun AwaitPointerEventScope.holdToRepeatDelete(
    scope: CoroutineScope,
    onTextChanged: (String) -> Unit,
    textFieldValue: MutableState<TextFieldValue>,
) {
    awaitFirstDown(pass = PointerEventPass.Main)
    val isPressed = Ref.BooleanRef().apply { element = true }

    // The loop is launched rather than awaited because this function must keep reading events
    // while the loop runs. The flag is the only link between the two.
    scope.launch {
        repeatDeleteLastCharacter(
            isPressed = isPressed,
            onTextChanged = onTextChanged,
            textFieldValue = textFieldValue,
        )
    }

    // 持续跟踪按压状态，松开后删除协程随之停止
    try {
        while (isPressed.element) {
            val event = awaitPointerEvent(PointerEventPass.Main)
            isPressed.element = event.changes.any { it.pressed }
        }
    } finally {
        // A gesture cancelled while pressed stops the deletion too.
        isPressed.element = false
    }
}
