/*
 * Draws a 52dp top bar with a close icon at the start edge and a bold centered title. The icon is
 * the only interactive element, and it calls onDismiss.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 分享弹窗顶栏：左侧关闭，居中标题
 */
@Composable
fun ShareDialogHeader(onDismiss: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 12.dp)) {
        // clickable is applied after size, so the tap area is exactly the 24dp icon.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onDismiss() },
            tint = Color(0xFF333333)
        )
        // The title is aligned to the center of the whole Box rather than placed after the icon,
        // so it stays centered across the full width.
        Text(
            text = "分享给",
            modifier = Modifier.align(Alignment.Center),
            color = Color.Black,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
