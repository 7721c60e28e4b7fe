/*
 * Fills the pay button's row with either a small white spinner, while an order is being created or
 * a payment is in progress, or a bold white confirm label that shows the plan price. The
 * composable only reads the current values of the two flags and never writes them.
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
internal fun RowScope.PayScreenButtonContent(
    planPrice: String,
    isLoading: MutableState<Boolean>,
    isPaying: MutableState<Boolean>
) {
    if (isLoading.value || isPaying.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            "确认支付 ¥$planPrice",
            color = Color.White,
            fontSize = 18.sp, fontWeight = FontWeight.Bold
        )
    }
}
