/*
 * Draws the chat detail screen's top bar in one of two layouts, chosen by isMultiSelectMode. In
 * selection mode it shows a cancel icon, the number of selected entries, and forward and delete
 * buttons that act only when the selection is non-empty. Deleting runs
 * DeleteSelectedMessagesAction in the caller's coroutine scope and hands it the same state
 * holders. Otherwise it shows a back icon, the peer's name with an optional status in parentheses,
 * and a more icon that opens friend details. All state lives in MutableState holders owned by the
 * caller, so writes made here recompose the caller's screen as well.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.launch

/**
 * localRepo, context and messages are not read here; they are only forwarded to the delete action.
 */
@Composable
internal fun ChatDetailTopBarContent(
    chat: Chat,
    friendStatus: androidx.compose.runtime.MutableState<String>,
    isMultiSelectMode: androidx.compose.runtime.MutableState<Boolean>,
    selectedMessages: androidx.compose.runtime.MutableState<Set<String>>,
    onForwardMulti: (List<String>) -> Unit,
    localRepo: LocalMessageRepository,
    context: Context,
    messages: androidx.compose.runtime.MutableState<List<Message>>,
    scope: kotlinx.coroutines.CoroutineScope,
    onBack: () -> Unit,
    onFriendDetail: (User, String) -> Unit,
) {
    // The flag is read on every recomposition, so flipping it anywhere swaps the whole bar between
    // the two layouts.
    if (isMultiSelectMode.value) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "取消",
                modifier = Modifier
                    .size(24.dp)
                    .clickable {
                        // Leaving selection mode also clears the set, so the next time the mode is
                        // entered it starts with zero selected.
                        isMultiSelectMode.value = false
                        selectedMessages.value = emptySet()
                    },
                tint = androidx.compose.ui.graphics.Color.Unspecified
            )
            // The count comes from the set's size, so adding the same key twice still counts once.
            Text(
                text = "${selectedMessages.value.size} 条已选",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // 转发按钮
            Box(
                modifier = Modifier
                    .padding(end = 12.dp)
                    .shadow(elevation = 2.dp, shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                    .background(Color.White, androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                    .border(0.5.dp, Color(0xFFE0E0E0), androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                    .clickable {
                        // With an empty selection the click does nothing. Otherwise the set is
                        // copied to a list in its iteration order before being handed to the
                        // callback.
                        if (selectedMessages.value.isNotEmpty()) onForwardMulti(selectedMessages.value.toList())
                    }
            ) {
                // The colour follows the same emptiness check to signal the disabled state, though
                // the Box itself stays clickable.
                Text(
                    text = "转发",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = if (selectedMessages.value.isNotEmpty()) Color(0xFF07C160) else Color(0xFFCCCCCC),
                    fontSize = 15.sp
                )
            }
            // 删除按钮
            Box(
                modifier = Modifier
                    .shadow(elevation = 2.dp, shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                    .background(Color.White, androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                    .border(0.5.dp, Color(0xFFE0E0E0), androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                    .clickable {
                        // Emptiness is checked before launching, so no coroutine starts for an
                        // empty set. The action receives the MutableState holders themselves, not
                        // their current values, so it can write back to the selection, the message
                        // list and the mode flag.
                        if (selectedMessages.value.isNotEmpty()) {
                            scope.launch {
                                DeleteSelectedMessagesAction(
                                    localRepo = localRepo,
                                    context = context,
                                    selectedMessages = selectedMessages,
                                    chat = chat,
                                    messages = messages,
                                    isMultiSelectMode = isMultiSelectMode
                                ).invoke()
                            }
                        }
                    }
            ) {
                // Same enabled/disabled colour rule as the forward button, using its own enabled
                // colour.
                Text(
                    text = "删除",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = if (selectedMessages.value.isNotEmpty()) Color(0xFFFF3B30) else Color(0xFFCCCCCC),
                    fontSize = 15.sp
                )
            }
        }
    } else {
        // A Box overlays its children, so the title is centred on the full bar width regardless of
        // the icons on either side.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp)
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .clickable { onBack() }
                    .align(Alignment.CenterStart),
                tint = androidx.compose.ui.graphics.Color.Unspecified
            )
            
            Row(
                modifier = Modifier.align(Alignment.Center),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // An empty user name falls back to a fixed title, so the bar never shows a blank
                // heading.
                Text(
                    text = chat.user.name.ifEmpty { "聊天" },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // The status is shown only when non-empty. An exact match with the literal in the
                // comparison picks the highlight colour; any other value gets the second colour.
                if (friendStatus.value.isNotEmpty()) {
                    Text(
                        text = "(${friendStatus.value})",
                        color = if (friendStatus.value == "在线") Color(0xFF07C160) else Color(0xFF999999),
                        fontSize = 12.sp
                    )
                }
            }
            
            // Opens friend details for the chat's user, always passing an empty string as the
            // second argument.
            Icon(
                painter = painterResource(R.drawable.ic_more),
                contentDescription = "更多",
                modifier = Modifier
                    .size(24.dp)
                    .clickable { onFriendDetail(chat.user, "") }
                    .align(Alignment.CenterEnd),
                tint = androidx.compose.ui.graphics.Color.Unspecified
            )
        }
    }
}
