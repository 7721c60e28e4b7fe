/*
 * Renders the account-deletion warning: an orange notice tells group owners to transfer ownership
 * first and says that deletion leaves all group chats, and a green card below it offers a way to
 * view owned groups. The card is the only interactive element. It calls onViewOwnedGroups when
 * tapped, unless deleteLoading disables it.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own; both parameters come from the caller, which decides what a tap on the
 * card leads to.
 */
@Composable
internal fun DeleteAccountWarning(deleteLoading: Boolean, onViewOwnedGroups: () -> Unit) =
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // Because the Row aligns tops, the 2dp top padding moves the 16dp icon down to sit
            // beside the first text line.
            Icon(Icons.Default.Info, null, Modifier.size(16.dp).padding(top = 2.dp), Color(0xFFFB8C00))
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the notice the remaining width, so long text wraps instead of
            // overflowing the row.
            Text("如果您是群聊的群主，请先转让群主后再注销。注销时将自动退出所有群聊，其他群成员会收到退群通知。", Modifier.weight(1f), Color(0xFFE65100), 12.5.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(10.dp))
        // The click handler covers the whole Surface, so a tap anywhere on the card counts. With
        // enabled false the card is still drawn but does nothing.
        Surface(Modifier.fillMaxWidth().clickable(enabled = !deleteLoading, onClick = onViewOwnedGroups), RoundedCornerShape(10.dp), Color(0xFF07C160)) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Group, null, Modifier.size(20.dp), Color(0xFF0F766E))
                Spacer(Modifier.width(10.dp))
                // The weighted column fills the space between the icon and the trailing label,
                // which keeps the label at the right edge.
                Column(Modifier.weight(1f)) {
                    Text("查看您管理的群聊", color = Color(0xFF1D1D1F), fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    Text("如需保留群聊，可先在群管理中转让群主", color = Color(0xFF5F5F72), fontSize = 11.5.sp)
                }
                Text("去处理", color = Color(0xFF0F766E), fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
