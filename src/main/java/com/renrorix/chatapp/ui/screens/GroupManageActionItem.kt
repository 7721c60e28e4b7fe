/*
 * Provides the row composables for a group management page: a general action row with an icon, a
 * label and a trailing arrow, and a fixed red row for dismissing the group. It also defines two
 * colors that the page shares.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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

// 群管理页配色
internal val PrimaryGreen = Color(0xFF07C160)
internal val DividerColor = Color(0xFFEEEEEE)

/**
 * 群管理操作项：图标 + 文字 + 右箭头；禁用时置灰，onClick 为 null 时不可点击。
 */
@Composable
internal fun GroupManageActionItem(
    icon: String,
    text: String,
    isDisabled: Boolean,
    onClick: (() -> Unit)?
) {
    // The row is clickable only when a handler is given and the item is enabled. A disabled item
    // that has a handler still ignores taps.
    val rowModifier = if (onClick != null && !isDisabled) Modifier.clickable(onClick = onClick) else Modifier
    Row(
        modifier = rowModifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, fontSize = 16.sp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the label fill the remaining width, which pushes the arrow to the right
        // edge. Disabled items show a grey label.
        Text(
            text,
            fontSize = 16.sp,
            color = if (isDisabled) Color(0xFFBBBBBB) else Color.Black,
            modifier = Modifier.weight(1f)
        )
        Text(">", fontSize = 14.sp, color = Color(0xFFCCCCCC))
    }
}

/** 解散群聊（红色文字） */
@Composable
internal fun DismissGroupActionItem(onClick: () -> Unit) {
    // Unlike GroupManageActionItem, this row is always clickable and has no arrow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("🗑", fontSize = 16.sp)
        Spacer(Modifier.width(12.dp))
        Text("解散群聊", fontSize = 16.sp, color = Color(0xFFFF3B30))
    }
}
