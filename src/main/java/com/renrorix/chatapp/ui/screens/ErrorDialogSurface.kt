/*
 * Renders the card of an error dialog with a bold title, a centered message and a full-width
 * dismiss button. The title and message are read from caller-owned MutableState, so whoever sets
 * them before raising showErrorDialog controls what appears. The button only writes false to that
 * flag. Actually removing the dialog is left to the caller that reads the flag.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ErrorDialogSurface(
    errorDialogTitle: MutableState<String>,
    errorDialogMessage: MutableState<String>,
    showErrorDialog: MutableState<Boolean>
) {
    // Tonal elevation is zero, so the card's depth comes only from its 12dp shadow.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 12.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = errorDialogTitle.value,
                color = Color(0xFF333333),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // Only the message is centered, so long text wraps symmetrically. Its 12dp top padding
            // sets the gap below the title.
            Text(
                text = errorDialogMessage.value,
                color = Color(0xFF666666),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp)
            )
            Spacer(modifier = Modifier.height(24.dp))
            // The click clears only the flag. The title and message keep their values until the
            // caller replaces them.
            Button(
                onClick = { showErrorDialog.value = false },
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
            ) {
                Text(text = "我知道了", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
