/*
 * Draws one white, clickable contacts row with an icon, a title that fills the free width, and
 * optionally a red count badge and a right arrow. The caller supplies the icon, title, badge count
 * and click action, and the whole Surface is the tap target.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R

/**
 * 通讯录顶部功能栏（加好友、群）：图标、标题、可选的红色角标和右箭头
 */
@Composable
fun QuickActionBar(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    icon: Painter,
    title: String,
    badge: Int? = null,
    showArrow: Boolean = false
) {
    Surface(modifier = modifier.clickable { onClick() }, color = Color.White) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Color.Unspecified leaves the painter's own colours untouched, and the title doubles
            // as the icon's description.
            Icon(painter = icon, contentDescription = title, modifier = Modifier.size(36.dp), tint = Color.Unspecified)
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) pushes the badge and the arrow to the right edge.
            Text(text = title, fontSize = 16.sp, color = Color(0xFF333333), modifier = Modifier.weight(1f))
            if (badge != null) {
                // 超过 99 显示 99+
                Box(
                    modifier = Modifier
                        .background(Color(0xFFFF3B30), CircleShape)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Only null hides the badge, so 0 shows "0". A count of 5 shows "5" and 120
                    // shows "99+".
                    Text(text = if (badge > 99) "99+" else badge.toString(), color = Color.White, fontSize = 12.sp)
                }
                Spacer(modifier = Modifier.width(8.dp))
            }
            if (showArrow) {
                // The description is null because the arrow only decorates the row.
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_right),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF999999)
                )
            }
        }
    }
}
