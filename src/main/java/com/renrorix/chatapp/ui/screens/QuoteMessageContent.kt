/*
 * Draws the quoted message inside a reply bubble: a sender line above the quoted text, which is
 * clipped to two lines, with colours chosen by whether the bubble is the user's own.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.data.Message

// 引用回复消息
@Composable
internal fun QuoteMessagePreview(
    message: Message,
    isSelf: Boolean,
    otherName: String
) {
    // Callers must use this only when message.quoteMessage is set, because it is force-unwrapped
    // below.
    Column(
        modifier = Modifier.padding(8.dp)
    ) {
        // 引用框
        val quote = message.quoteMessage!!
        // 显示引用内容的发送者名称
        val senderName = if (quote.senderName.isNotEmpty()) {
            quote.senderName
        } else {
            // With no stored sender name, the label is "我" if the quoted message came from the
            // same sender as this reply, otherwise otherName.
            if (quote.senderId == message.senderId) "我" else otherName
        }
        Text(
            text = senderName,
            color = if (isSelf) Color(0xFFE0FFE0) else Color(0xFF07C160),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = quote.content,
            color = if (isSelf) Color(0xFFE0FFE0) else Color(0xFF666666),
            fontSize = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 2.dp)
        )
    }
}
