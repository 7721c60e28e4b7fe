/*
 * Shows a countdown kept in shared Int state as bold white text in seconds, such as "5s" for a
 * value of 5.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class BurnCountdownText(
    private val burnCountdown: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // Reading the state's value here makes Compose redraw this text each time the owner of the
        // state changes it.
        Text(
            text = "${burnCountdown.value}s",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
