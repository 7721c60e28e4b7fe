/*
 * Renders a button label as white 16sp text; the RowScope receiver means it can only be called
 * from inside a row's content.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ButtonText(btnText: String) {
    Text(
        text = btnText,
        color = Color.White,
        fontSize = 16.sp
    )
}
