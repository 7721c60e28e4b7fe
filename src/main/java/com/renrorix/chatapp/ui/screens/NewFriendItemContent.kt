/*
 * Renders one row of the new-friend list for a given index, choosing display fields and click
 * handlers by the item's subtype: friend request, group invitation or group join request. Each
 * branch feeds NewFriendRecordItem and builds view and delete callbacks that share the coroutine
 * scope, onRequestProcessed and the same itemsState, so a deletion in any branch updates the list
 * this row came from. A 1dp spacer follows every row.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class NewFriendItemContent(private val items: List<NewFriendItem>, private val coroutineScope: CoroutineScope, private val onRequestProcessed: () -> Unit, private val onViewRequest: (String) -> Unit, private val itemsState: MutableState<List<NewFriendItem>>, private val context: Context, private val onViewGroupInvitation: (String) -> Unit, private val onViewJoinRequest: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, which is read as passed in rather than from
        // itemsState.value.
        val item = items[index]
        when (item) {
            is NewFriendItem.Friend -> {
                // Friend requests show the sender and hide the approve control.
                NewFriendRecordItem(
                    name = item.data.sender_name,
                    avatarUrl = item.data.sender_avatar,
                    message = item.data.message,
                    requestTime = item.data.request_time,
                    status = item.data.status,
                    showApprove = false,
                    onView = ViewFriendRequestClick(item, coroutineScope, onRequestProcessed, onViewRequest, itemsState),
                    onDelete = DeleteFriendClick(coroutineScope, item, onRequestProcessed, context, itemsState)
                )
            }
            is NewFriendItem.Group -> {
                // Invitations show the group, with the message prefixed by the inviter's name; for
                // example, inviter A and message hi give A：hi.
                NewFriendRecordItem(
                    name = item.data.group_name,
                    avatarUrl = item.data.group_avatar,
                    message = "${item.data.inviter_name}：${item.data.message}",
                    requestTime = item.data.request_time,
                    status = item.data.status,
                    showApprove = true,
                    onView = ViewGroupInvitationClick(item, coroutineScope, onRequestProcessed, onViewGroupInvitation, itemsState),
                    onDelete = DeleteGroupInvitationClick(coroutineScope, item, onRequestProcessed, context, itemsState)
                )
            }
            is NewFriendItem.JoinRequest -> {
                // An empty applicant name falls back to a fixed placeholder label.
                val applicantName = item.data.applicant_name.ifEmpty { "用户" }
                val applicantAvatar = item.data.applicant_avatar
                // The colon and message are appended only for a non-empty message, so an empty
                // message leaves just the group prefix.
                val message = "申请加入群聊「${item.data.group_name}」" + 
                    if (item.data.message.isNotEmpty()) "：${item.data.message}" else ""
                
                // Only join requests pass a read status to the row.
                NewFriendRecordItem(
                    name = applicantName,
                    avatarUrl = applicantAvatar,
                    message = message,
                    requestTime = item.data.request_time,
                    status = item.data.status,
                    showApprove = true,
                    onView = ViewJoinRequestClick(item, coroutineScope, onRequestProcessed, onViewJoinRequest, itemsState),
                    onDelete = DeleteJoinRequest(coroutineScope, item, onRequestProcessed, context, itemsState),
                    readStatus = item.data.is_read
                )
            }
        }
        // 添加小间距
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(1.dp))
    }
}
