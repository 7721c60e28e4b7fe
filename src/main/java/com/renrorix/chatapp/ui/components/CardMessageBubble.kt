/*
 * Draws a card-style message bubble with a fixed 220dp width: a row with the avatar and name, a
 * thin divider, then a small gray caption naming the card type. It only displays what it is given.
 * Gestures reach it through the caller's modifier.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 名片气泡：个人名片、群名片（label = "群聊"）、帖子分享（label = "帖子"）共用。
 * id 为名片对应的用户 / 群 / 帖子 ID。
 * 点击与长按由调用方的 modifier（pointerInput）处理，气泡自身不消费点击；onClick 不接入手势。
 */
@Composable
fun CardMessageBubble(
    modifier: Modifier = Modifier,
    id: String,
    name: String,
    avatar: String,
    label: String = "个人名片",
    onClick: () -> Unit = {}
) {
    Surface(
        modifier = modifier.width(220.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color.White
    ) {
        // The divider sits directly in the Column with no padding, so it spans the full card
        // width, while the header row and caption carry their own padding.
        Column {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                NetworkAvatar(avatar, name, 44)
                // An empty name falls back to the id, so the card never shows a blank title. Long
                // names wrap to two lines and then end with an ellipsis.
                Text(
                    text = name.ifEmpty { id },
                    modifier = Modifier.padding(start = 10.dp),
                    color = Color.Black,
                    fontSize = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            HorizontalDivider(color = Color(0xFFEEEEEE), thickness = 0.5.dp)
            // The caption uses smaller gray text below the divider, so the type label reads as
            // secondary to the name above.
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color(0xFF999999),
                fontSize = 11.sp
            )
        }
    }
}
