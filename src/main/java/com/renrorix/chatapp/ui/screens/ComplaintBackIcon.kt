/*
 * Draws a white 24dp back icon that calls the onBack callback on tap; the instance is called like
 * a composable function.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.renrorix.chatapp.R

/** 顶部返回图标 */
class ComplaintBackIcon(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Clickable comes before padding, so the full 24dp box takes taps while the padding only
        // insets the drawn icon.
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "返回",
            modifier = Modifier
                .size(24.dp)
                .clickable { onBack() }
                .padding(4.dp),
            tint = Color.White
        )
    }
}
