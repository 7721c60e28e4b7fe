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
import kotlinx.coroutines.CoroutineScope

/**
 * 回删图标
 */
internal class BackspaceIcon(
    private val scope: CoroutineScope,
    private val onTextChanged: (String) -> Unit,
    private val textFieldValueState: MutableState<TextFieldValue>,
) {

    /**
     * As an operator, an instance can be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // The Unit key means the pointer handler built on first composition keeps running and is
        // not restarted on recomposition. The 32dp box minus 4dp padding per side draws the icon
        // at 24dp. Unspecified tint keeps the drawable's own colours.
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
