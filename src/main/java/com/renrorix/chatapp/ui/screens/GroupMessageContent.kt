/*
 * Draws the top bar of a group chat screen and switches between two layouts on the caller-owned
 * multi-select flag. In normal mode it shows a back icon, the group avatar and title with member
 * count, and a more icon, each wired to a callback. In multi-select mode it shows a cancel icon,
 * the number of selected message ids, and forward and delete actions that work on the shared
 * selected-id set. Every state holder is passed in and written here, so each write recomposes this
 * bar and any other composable reading the same state.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupMessageContent(
    private val isMultiSelectMode: MutableState<Boolean>,
    private val onForwardMulti: (List<String>) -> Unit,
    private val selectedMessages: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository,
    private val context: Context,
    private val group: GroupChat,
    private val messages: MutableState<List<Message>>,
    private val onBack: () -> Unit,
    private val onGroupDetail: () -> Unit
) {
    /**
     * Reads isMultiSelectMode and selectedMessages during composition, so Compose redraws the bar
     * whenever either value changes.
     */
    @Composable
    operator fun invoke() {
        // 顶栏
        if (isMultiSelectMode.value) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Tint Unspecified draws the drawable in its own colors instead of tinting it.
                Icon(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "取消",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable {
                            // Cancel clears both the flag and the set, so re-entering multi-select
                            // starts with a count of zero.
                            isMultiSelectMode.value = false
                            selectedMessages.value = emptySet()
                        },
                    tint = androidx.compose.ui.graphics.Color.Unspecified
                )
                // A set of three ids renders as "3 条已选"; weight(1f) takes the spare width and
                // pushes the two action boxes to the right end.
                Text(
                    text = "${selectedMessages.value.size} 条已选",
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Box(
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .shadow(2.dp, RoundedCornerShape(8.dp))
                        .background(Color.White, RoundedCornerShape(8.dp))
                        .border(0.5.dp, Color(0xFFE0E0E0), RoundedCornerShape(8.dp))
                        .clickable {
                            // Forwarding an empty selection does nothing; after a forward, this
                            // code leaves the selection and mode as they are, so any reset is up
                            // to the callback.
                            if (selectedMessages.value.isNotEmpty()) {
                                onForwardMulti(selectedMessages.value.toList())
                            }
                        }
                ) {
                    // The grey color for an empty selection matches the guard in the click
                    // handler.
                    Text(
                        text = "转发",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = if (selectedMessages.value.isNotEmpty()) Color(0xFF07C160) else Color(
                            0xFFCCCCCC
                        ),
                        fontSize = 15.sp
                    )
                }
                Box(
                    modifier = Modifier
                        .shadow(2.dp, RoundedCornerShape(8.dp))
                        .background(Color.White, RoundedCornerShape(8.dp))
                        .border(0.5.dp, Color(0xFFE0E0E0), RoundedCornerShape(8.dp))
                        .clickable {
                            if (selectedMessages.value.isNotEmpty()) {
                                // Deletion runs inside the passed scope's coroutine, so the click
                                // returns at once and the state writes below happen after
                                // deleteMessages returns.
                                scope.launch {
                                    // 删除选中的消息并退出多选
                                    val ids = selectedMessages.value
                                    // The set is taken once into ids, so the repository delete and
                                    // the list filter use the same ids. If deleteMessages throws,
                                    // the lines below are skipped and the list, selection and mode
                                    // stay unchanged.
                                    localRepo.deleteMessages(ids.toList())
                                    // A new list replaces the old one, which triggers
                                    // recomposition; with messages a, b, c and ids {b}, the result
                                    // is a, c.
                                    messages.value = messages.value.filterNot { it.id in ids }
                                    // Selection is reset only after the list is updated, which
                                    // ends multi-select with an empty set.
                                    selectedMessages.value = emptySet()
                                    isMultiSelectMode.value = false
                                }
                            }
                        }
                ) {
                    Text(
                        text = "删除",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = if (selectedMessages.value.isNotEmpty()) Color(0xFFFF3B30) else Color(
                            0xFFCCCCCC
                        ),
                        fontSize = 15.sp
                    )
                }
            }
        } else {
            // Overlapping children in a Box place the icons at the start and end and the title in
            // the center; the 40dp horizontal padding keeps the title clear of the 24dp icons.
            Box(modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { onBack() }
                        .align(Alignment.CenterStart),
                    tint = androidx.compose.ui.graphics.Color.Unspecified
                )
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The local val lets isNullOrBlank smart-cast avatar to a non-null String; the
                    // Spacer is added only when an avatar is drawn.
                    val avatar = group.avatar
                    if (!avatar.isNullOrBlank()) {
                        NetworkAvatar(avatar, group.name, 32)
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    // The remark is replaced by the name only when it is exactly empty, so a blank
                    // remark is shown as-is. weight with fill = false lets a long title shrink and
                    // ellipsize while the member count stays visible.
                    Text(
                        text = group.remark.ifEmpty { group.name },
                        modifier = Modifier.weight(1f, fill = false),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // A memberCount of 5 renders as "(5人)".
                    Text("(${group.memberCount}人)", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // The more icon at the end only calls onGroupDetail; navigation happens in the
                // caller.
                Icon(
                    painter = painterResource(id = R.drawable.ic_more),
                    contentDescription = "更多",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { onGroupDetail() }
                        .align(Alignment.CenterEnd),
                    tint = androidx.compose.ui.graphics.Color.Unspecified
                )
            }
        }
    }
}
