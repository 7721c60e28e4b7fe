/*
 * Draws a backspace icon whose press gesture deletes text from a shared TextFieldValue state. Its
 * pointer handler launches a coroutine in the given scope that deletes one character at once, then
 * repeats every 60 ms after a 400 ms pause until release cancels it. Each deletion drops the last
 * user-perceived character, writes the state and reports the new text through the callback.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.renrorix.chatapp.R
import android.icu.text.BreakIterator
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 回删图标
 */
internal class BackspaceIcon(
    private val scope: CoroutineScope,
    private val onTextChanged: (String) -> Unit,
    private val textFieldValueState: MutableState<TextFieldValue>,
) {

    @Composable
    operator fun invoke() {
        // Color.Unspecified keeps the drawable's own colours, and pointerInput keyed on Unit
        // installs the handler only once.
        Icon(
            painter = painterResource(id = R.drawable.ic_backspace),
            contentDescription = "回删",
            modifier = Modifier
                .size(32.dp)
                .padding(4.dp)
                .pointerInput(Unit, BackspacePointerInput(scope, onTextChanged, textFieldValueState)),
            tint = Color.Unspecified
        )
    }

}

/** A press deletes the last character (a whole emoji); held, it keeps deleting until released. */
internal fun BackspacePointerInput(
    scope: CoroutineScope,
    onTextChanged: (String) -> Unit,
    textFieldValueState: MutableState<TextFieldValue>,
): suspend PointerInputScope.() -> Unit = {
    detectTapGestures(onPress = {
        val deleting = scope.launch {
            // The first deletion runs at once, so a tap released before the 400 ms pause still
            // removes exactly one character.
            deleteLastCharacter(onTextChanged, textFieldValueState)
            delay(400)
            // Only the cancel() after release stops this loop; holding for one second deletes
            // about a dozen characters.
            while (true) {
                deleteLastCharacter(onTextChanged, textFieldValueState)
                delay(60)
            }
        }
        tryAwaitRelease()
        deleting.cancel()
    })
}

private fun deleteLastCharacter(onTextChanged: (String) -> Unit, textFieldValueState: MutableState<TextFieldValue>) {
    val text = textFieldValueState.value.text
    if (text.isEmpty()) return
    // preceding(length) gives the last character boundary, so an emoji made of several UTF-16
    // units is removed whole.
    val end = BreakIterator.getCharacterInstance().run { setText(text); preceding(text.length) }
    val newText = text.substring(0, end)
    // The cursor always moves to the end of the shortened text, and the state changes before the
    // callback runs.
    textFieldValueState.value = TextFieldValue(newText, TextRange(newText.length))
    onTextChanged(newText)
}
