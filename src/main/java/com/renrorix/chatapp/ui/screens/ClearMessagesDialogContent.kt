/*
 * Shows a confirmation dialog that deletes the locally stored chat history with one friend. The
 * caller owns the visibility flag and the chat id state. Both buttons hide the dialog by setting
 * the flag to false. The confirm button then starts a coroutine in the supplied scope. That
 * coroutine resolves a chat id from the shared state or from the server, deletes the matching
 * local messages, and shows a short toast.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The two MutableState parameters are the caller's own state objects, so writing
 * showClearMsgDialog.value here hides the dialog in the caller's UI.
 */
internal class ClearMessagesDialogContent(
    private val showClearMsgDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val friend: User,
    private val chatId: MutableState<String>
) {
    /**
     * The invoke operator lets a composable caller render the dialog as
     * ClearMessagesDialogContent(...)().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The circular badge uses one red at 10% alpha for its background and at full strength
            // for the icon tint.
            Surface(
                modifier = Modifier.size(56.dp),
                shape = CircleShape,
                color = Color(0xFFFF3B30).copy(alpha = 0.1f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // A null contentDescription means accessibility services do not announce the
                    // icon.
                    Icon(Icons.Default.Delete, contentDescription = null, tint = Color(0xFFFF3B30))
                }
            }
            Text(
                text = "\u6e05\u7a7a\u6d88\u606f",
                modifier = Modifier.padding(top = 16.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "\u786e\u5b9a\u8981\u6e05\u7a7a\u4e0e\u8be5\u597d\u53cb\u7684\u6240\u6709\u672c\u5730\u804a\u5929\u8bb0\u5f55\u5417\uff1f",
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF999999),
                fontSize = 14.sp
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Cancel only hides the dialog and touches no stored data.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { showClearMsgDialog.value = false },
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFF5F5F5)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("\u53d6\u6d88")
                    }
                }
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            // The dialog is hidden before the coroutine starts, so it closes at
                            // once even while the server lookup below is still running.
                            showClearMsgDialog.value = false
                            scope.launch {
                                // The repository is fetched inside the coroutine each time the
                                // confirm button is tapped.
                                val repository = LocalMessageRepository.getInstance(context)
                                // Use the known chat id, otherwise ask the server for it
                                val targetChatId = if (chatId.value.isNotEmpty()) {
                                    chatId.value
                                } else {
                                    // getOrCreateChat suspends until the server replies. Any
                                    // result other than Success becomes an empty string, which
                                    // selects the fallback deletion below. The id it returns is
                                    // not written back to chatId.
                                    when (val result = UserRepository.getOrCreateChat(friend.id)) {
                                        is Result.Success -> result.data
                                        else -> ""
                                    }
                                }
                                // If chatId.value is "abc", messages of chat "abc" are deleted. If
                                // it is empty and the server call fails, targetChatId is "" and
                                // the chat is deleted by friend.id instead.
                                if (targetChatId.isNotEmpty()) {
                                    repository.deleteMessagesByChatId(targetChatId)
                                } else {
                                    repository.deleteChatByTargetId(friend.id)
                                }
                                // The toast follows either branch. If a delete call throws, the
                                // coroutine ends before this line and no toast appears.
                                Toast.makeText(context, "\u5df2\u6e05\u7a7a", Toast.LENGTH_SHORT).show()
                            }
                        },
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFFF3B30)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("\u6e05\u7a7a", color = Color.White)
                    }
                }
            }
        }
    }
}
