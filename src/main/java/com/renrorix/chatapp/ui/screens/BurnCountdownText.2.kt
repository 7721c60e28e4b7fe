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

@Composable
internal fun BurnCountdownText(burnCountdown: MutableState<Int>) {
    // Reading the state here makes the text recompose on each change. The value is shown
    // unclamped, e.g. 5 as "5s".
    Text(
        text = "${burnCountdown.value}s",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
