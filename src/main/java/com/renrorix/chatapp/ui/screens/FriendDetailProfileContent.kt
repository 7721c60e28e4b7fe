/*
 * Draws the centered profile card on the friend detail screen: an 80-size avatar, a bold title and
 * optional nickname and signature lines. The remark state decides both the title text and whether
 * the nickname line appears. Because remark.value is read during composition, a change to remark
 * recomposes the card.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.ui.components.NetworkAvatar

@Composable
internal fun ColumnScope.FriendDetailProfileContent(
    friend: User,
    remark: MutableState<String>,
) {
    // 对方信息卡片
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      NetworkAvatar(
          avatarUrl = friend.avatar,
          name = friend.name,
          size = 80,
      )
      // The title falls back to the friend's name when the remark is empty. For example, remark ""
      // shows friend.name and remark "Bob" shows "Bob".
      Text(
          text = remark.value.ifEmpty { friend.name },
          modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
          fontSize = 20.sp,
          fontWeight = FontWeight.Bold,
          textAlign = TextAlign.Center,
      )
      // The nickname line appears only when a remark has replaced the name in the title, so the
      // real name stays visible. It is cut to one line with an ellipsis.
      if (remark.value.isNotEmpty()) {
        Text(
            text = "昵称：${friend.name}",
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = Color(0xFF999999),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
      }
      // The signature is skipped when empty and is capped at two lines with an ellipsis.
      if (friend.signature.isNotEmpty()) {
        Text(
            text = friend.signature,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = Color(0xFF999999),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
      }
    }
}
