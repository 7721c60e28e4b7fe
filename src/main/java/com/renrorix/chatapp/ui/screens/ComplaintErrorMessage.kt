/*
 * Shows the text of a shared error state; since the value is read during composition, writing a
 * new message recomposes it.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 错误提示 */
class ComplaintErrorMessage(private val errorMsgState: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // An empty message is still drawn here and still takes 12dp of padding.
        Text(
            text = errorMsgState.value,
            modifier = Modifier.padding(12.dp),
            color = Color(0xFFE53935),
            fontSize = 13.sp
        )
    }
}
