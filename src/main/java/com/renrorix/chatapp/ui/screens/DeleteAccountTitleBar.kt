/*
 * Draws a full-width title bar with a back icon and a bold title, both placed in one Box so the
 * title stays centered no matter how wide the icon is.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R

/**
 * While deleteLoading is true the back icon ignores taps, so onDismiss cannot fire until the
 * caller clears the flag.
 */
@Composable
internal fun DeleteAccountTitleBar(deleteLoading: Boolean, onDismiss: () -> Unit) =
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        // Color.Unspecified as the tint keeps the drawable's own colors; the content description
        // gives the icon its accessibility label.
        Icon(painterResource(R.drawable.ic_back), "返回", Modifier.size(24.dp).clickable(enabled = !deleteLoading, onClick = onDismiss).align(Alignment.CenterStart), Color.Unspecified)
        // Center alignment places the title at the bar's midpoint, independent of the icon at the
        // start.
        Text("注销账号", Modifier.align(Alignment.Center), Color(0xFF1A1A1A), 17.sp, fontWeight = FontWeight.Bold)
    }
