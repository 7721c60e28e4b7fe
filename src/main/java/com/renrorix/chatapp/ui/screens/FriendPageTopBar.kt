package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
 * 好友相关页面的顶部栏：左侧返回，标题居中，右侧可放一个操作
 */
@Composable
internal fun FriendPageTopBar(
    title: String,
    onBack: () -> Unit,
    action: (@Composable BoxScope.() -> Unit)? = null
) {
    Surface(color = Color.White, shadowElevation = 1.dp) {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)) {
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "返回",
                modifier = Modifier.size(24.dp).clickable { onBack() }.align(Alignment.CenterStart),
                tint = Color.Unspecified
            )
            Text(
                text = title,
                modifier = Modifier.align(Alignment.Center),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            action?.invoke(this)
        }
    }
}
