/*
 * Lays out one profile detail as a label and its value side by side in a full-width row with
 * vertical padding, both texts centred vertically.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 资料信息行：左侧标签（灰色，固定宽度），右侧内容
 */
@Composable
fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 72dp label width makes the values in stacked InfoRows start at the same
        // horizontal position, whatever each label's length.
        Text(text = label, color = Color(0xFF999999), fontSize = 14.sp, modifier = Modifier.width(72.dp))
        Text(text = value, color = Color(0xFF333333), fontSize = 14.sp)
    }
}
