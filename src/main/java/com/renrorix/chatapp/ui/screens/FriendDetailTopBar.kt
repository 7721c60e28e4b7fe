/*
 * Draws the friend detail top bar inside one Box: a back icon at the start, a centered title and,
 * for friends only, a more icon at the end. The caller supplies the back and edit actions.
 * isFriendLocal is read as state, so the title and the more icon update when it changes.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrorix.chatapp.R

@Composable
internal fun FriendDetailTopBar(
    onBack: () -> Unit,
    isSelf: Boolean,
    onEdit: () -> Unit,
    isFriendLocal: MutableState<Boolean>,
) {
    // 顶部栏
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
      // Tapping the icon calls onBack. Color.Unspecified draws the drawable in its own colors
      // rather than tinting it.
      Icon(
          painter = painterResource(id = R.drawable.ic_back),
          contentDescription = "返回",
          modifier = Modifier.size(24.dp).clickable { onBack() }.align(Alignment.CenterStart),
          tint = Color.Unspecified,
      )
      // The branches are checked in order, so isSelf wins. A self view shows the self title even
      // when isFriendLocal is true, and otherwise the title shows either friend or plain user.
      Text(
          text =
              when {
                isSelf -> "我的资料"
                isFriendLocal.value -> "好友资料"
                else -> "用户资料"
              },
          modifier = Modifier.align(Alignment.Center),
          fontSize = 16.sp,
          fontWeight = FontWeight.Bold,
      )
      // This icon depends only on isFriendLocal and not on isSelf, so a self view with
      // isFriendLocal true still shows it. Tapping it calls onEdit.
      if (isFriendLocal.value) {
        Icon(
            painter = painterResource(id = R.drawable.ic_more),
            contentDescription = "更多",
            modifier = Modifier.size(24.dp).clickable { onEdit() }.align(Alignment.CenterEnd),
            tint = Color.Unspecified,
        )
      }
    }
}
