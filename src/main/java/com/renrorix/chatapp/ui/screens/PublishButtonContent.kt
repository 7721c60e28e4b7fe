/*
 * Renders the inside of the publish button: a small white spinner while the shared publishing flag
 * is true, otherwise the white publish label.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PublishButtonContent(publishing: MutableState<Boolean>) {
    // The flag is read during composition, so changing it recomposes the button between its two
    // states.
    if (publishing.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("发布", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
