/*
 * Shows the send button's text. It reads sending.value during composition, so any change to
 * sending recomposes the label with the other text.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.NearbySendButtonLabel(sending: MutableState<Boolean>) {
    Text(
        if (sending.value) "发送中..." else "发送申请",
        color = Color.White,
        fontSize = 14.sp
    )
}
