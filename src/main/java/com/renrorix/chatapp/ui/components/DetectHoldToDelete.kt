/*
 * Attaches hold-to-delete to a pointer input. awaitEachGesture restarts holdToRepeatDelete for
 * every new gesture, so each press starts one deletion run on scope that edits textFieldValue and
 * reports through onTextChanged.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope

/**
 * 长按连续删除最后一个字符 - 输入欄绑定
 */
internal suspend fun PointerInputScope.detectHoldToDelete(
    scope: CoroutineScope,
    onTextChanged: (String) -> Unit,
    textFieldValue: MutableState<TextFieldValue>,
) {
    awaitEachGesture {
        holdToRepeatDelete(
            scope = scope,
            onTextChanged = onTextChanged,
            textFieldValue = textFieldValue,
        )
    }
}
