/*
 * Draws one row of the new-friends list and owns only its delete-confirmation flag. Viewing and
 * deleting go back to the caller through onView and onDelete. A long press on the row or on the
 * pending button opens the dialog, and onDelete runs only after the user confirms. The trailing
 * area is chosen from status, and the red dot appears only when readStatus is exactly false.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.ui.components.NetworkAvatar
import com.renrorix.chatapp.ui.util.TimeFormat

/**
 * 新的朋友列表中的一条记录。点击查看（待处理时右侧为"查看"或"同意"按钮），长按删除。
 * readStatus 为 false 时头像旁显示未读红点（只有入群申请传入）。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NewFriendRecordItem(
    name: String,
    avatarUrl: String,
    message: String,
    requestTime: String,
    status: String,
    showApprove: Boolean,
    onView: () -> Unit,
    onDelete: () -> Unit,
    readStatus: Boolean? = null
) {
    // Kept per row through remember, so it resets if the row leaves composition.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // A tap anywhere on the row calls onView. A long press only opens the confirmation dialog and
    // deletes nothing by itself.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onView, onLongClick = { showDeleteDialog = true }),
        color = Color.White
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box {
                NetworkAvatar(avatarUrl = avatarUrl, name = name, size = 44)
                // Compares with false, so both the default null and true show no dot.
                if (readStatus == false) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(Color(0xFFFF3B30), CircleShape)
                            .align(Alignment.TopEnd)
                    )
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            // Weight 1f gives the text column whatever width is left after the avatar, spacers and
            // status. Long names and messages then ellipsize instead of pushing the status off the
            // row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = name, fontSize = 16.sp, color = Color(0xFF333333), maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (message.isNotEmpty()) {
                    Text(text = message, fontSize = 13.sp, color = Color(0xFF999999), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Formatted again on each recomposition. An empty result hides the time line, the
                // same way an empty message hides its line above.
                val time = TimeFormat.formatConversationTime(requestTime)
                if (time.isNotEmpty()) {
                    Text(text = time, fontSize = 12.sp, color = Color(0xFFBBBBBB))
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The pending button repeats the row's tap and long-press handlers, so it acts just
            // like the row. Any other status, even an empty string, that is not accepted, approved
            // or rejected shows the expired label.
            when (status) {
                "pending" -> Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xFF07C160),
                    modifier = Modifier.combinedClickable(onClick = onView, onLongClick = { showDeleteDialog = true })
                ) {
                    // showApprove changes only the label. Both labels call the same onView.
                    Text(
                        text = if (showApprove) "同意" else "查看",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
                "accepted", "approved" -> Text("已添加", fontSize = 14.sp, color = Color(0xFF999999))
                "rejected" -> Text("已拒绝", fontSize = 14.sp, color = Color(0xFF999999))
                else -> Text("已过期", fontSize = 14.sp, color = Color(0xFF999999))
            }
        }
    }
    // Placed outside the Surface so the dialog does not depend on the row layout. Confirming
    // clears the flag before calling onDelete. Dismissing or cancelling only clears the flag.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("删除") },
            text = { Text("确定删除这条记录吗？") },
            confirmButton = {
                TextButton(onClick = { showDeleteDialog = false; onDelete() }) { Text("删除", color = Color(0xFFFF3B30)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("取消") }
            }
        )
    }
}
