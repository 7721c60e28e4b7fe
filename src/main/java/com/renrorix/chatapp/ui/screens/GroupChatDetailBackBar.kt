/*
 * Draws the top bar of the group chat detail screen: a back icon at the start edge that calls
 * onBack when tapped, and a bold centered title. The title is read from MutableState during
 * composition, so a change to the remark or the name redraws the bar.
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

/**
 * 群聊详情顶栏：左侧返回键，居中显示群备注（为空时显示群名）。
 */
@Composable
internal fun GroupChatDetailBackBar(onBack: () -> Unit, groupRemark: MutableState<String>, groupName: MutableState<String>) {
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        // Color.Unspecified keeps the drawable's own colors instead of tinting it, and only the
        // 24dp icon takes taps.
        Icon(painter = painterResource(id = R.drawable.ic_back), contentDescription = "返回", modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() }, tint = Color.Unspecified)
        // If the remark is "" and the name is "Team A", the title shows "Team A". A remark of only
        // spaces is not empty, so it is shown as is.
        Text(text = groupRemark.value.ifEmpty { groupName.value }, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
