/*
 * Draws the text of a row-scoped blacklist toggle button from a shared boolean state and redraws
 * whenever that state changes.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.BlacklistButtonLabel(isBlacklist: MutableState<Boolean>) {
    Text(
        text = if (isBlacklist.value) "移出黑名单" else "加入黑名单",
        color = if (isBlacklist.value) Color.White else Color(0xFFFF3B30),
        fontSize = 16.sp,
    )
}
