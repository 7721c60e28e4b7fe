/*
 * Renders the body of a friend detail screen inside the caller's ColumnScope. Profile rows come
 * first. Only when isFriendLocal is true does it add pin and mute switches and rows for clearing
 * messages and sharing a card, plus a complaint row when the profile is not one's own. All
 * changing values arrive as MutableState holders owned by the caller, so this code reads them to
 * draw, writes them to report taps, and recomposes when they change. Both switch handlers run in
 * coroutines on the passed scope: the pin handler updates isPinned and isMuted itself, while the
 * mute handler hands off to muteChat.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns every state holder passed in, so writes made here to isPinned, isMuted and the
 * dialog flags are what the caller sees; context and chatId are used only to forward to muteChat.
 */
@Composable
internal fun ColumnScope.FriendDetailColumnContent(
    friend: User,
    isSelf: Boolean,
    onComplaint: () -> Unit,
    isFriendLocal: MutableState<Boolean>,
    friendStatus: MutableState<String>,
    isPinned: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    onPinChange: (Boolean) -> Unit,
    isMuted: MutableState<Boolean>,
    chatId: MutableState<String>,
    showClearMsgDialog: MutableState<Boolean>,
    showCardDialog: MutableState<Boolean>,
) {
    // 好友信息
    Column(modifier = Modifier.padding(16.dp)) {
        // Only the label changes with friendship; the value is friend.id either way.
        InfoRow(if (isFriendLocal.value) "好友ID" else "用户ID", friend.id)
        // Ages of zero or below show 未知, while an age of 25 becomes 25岁.
        InfoRow("年龄", if (friend.age > 0) "${friend.age}岁" else "未知")
        // An empty gender and the literal 未知 both fall back to 未知, so only any other value is
        // shown as stored.
        InfoRow("性别", friend.gender.takeIf { it.isNotEmpty() && it != "未知" } ?: "未知")
        // Read from state rather than from friend, so a status change recomposes this row without
        // a new User.
        InfoRow("状态", friendStatus.value)
        // An empty region drops the row entirely instead of showing a placeholder.
        if (friend.region.isNotEmpty()) InfoRow("地区", friend.region)

        // 功能设置（仅好友可见）
        if (isFriendLocal.value) {
            Spacer(modifier = Modifier.height(12.dp))

            // 置顶聊天
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "置顶聊天", color = Color(0xFF999999), fontSize = 14.sp)
                Switch(
                    checked = isPinned.value,
                    onCheckedChange = { newPinned ->
                        scope.launch {
                            // isPinned is written before onPinChange is called in the same
                            // coroutine, so the callback runs with the new value already in state.
                            isPinned.value = newPinned
                            onPinChange(newPinned)
                            // 置顶时取消免打扰
                            if (newPinned && isMuted.value) {
                                // Example: the chat is muted and unpinned, and the user pins it;
                                // isPinned becomes true, onPinChange(true) runs, then isMuted is
                                // cleared. Unpinning never touches isMuted.
                                isMuted.value = false
                            }
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF07C160),
                        uncheckedThumbColor = Color.White,
                        uncheckedTrackColor = Color(0xFFCCCCCC)
                    )
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            // 消息免打扰
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "消息免打扰", color = Color(0xFF999999), fontSize = 14.sp)
                // Unlike the pin switch, this handler writes no state itself; it passes the
                // requested value and the state holders to muteChat, so the switch's checked look
                // depends on what muteChat does with isMuted.
                Switch(
                    checked = isMuted.value,
                    onCheckedChange = { newMuted ->
                        scope.launch {
                            // Only the mute flag changes here, so muting after pinning leaves the
                            // chat both pinned and muted. The flag follows the server's answer.
                            muteChat(friend, newMuted, context, chatId, isMuted, isPinned)
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF07C160),
                        uncheckedThumbColor = Color.White,
                        uncheckedTrackColor = Color(0xFFCCCCCC)
                    )
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            // 清空消息
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showClearMsgDialog.value = true },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole row is clickable, not just the text; a tap only sets
                // showClearMsgDialog to true, and nothing here sets it back.
                Text(text = "清空消息", color = Color(0xFF999999), fontSize = 14.sp)
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_right),
                    contentDescription = "清空消息",
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF999999)
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            // 分享名片
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showCardDialog.value = true },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same pattern as clearing messages: the tap raises showCardDialog and leaves
                // everything else to whatever reads that flag.
                Text(text = "分享名片", color = Color(0xFF999999), fontSize = 14.sp)
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_right),
                    contentDescription = "分享名片",
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF999999)
                )
            }

            // 投诉举报
            if (!isSelf) {
                // The spacer sits inside the isSelf check, so viewing one's own profile leaves no
                // trailing gap after the card row.
                Spacer(modifier = Modifier.height(12.dp))
                // Unlike the dialog rows, this one calls onComplaint directly instead of setting a
                // flag.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onComplaint() },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "投诉举报", color = Color(0xFF999999), fontSize = 14.sp)
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_right),
                        contentDescription = "投诉举报",
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF999999)
                    )
                }
            }
        }
    }
}
