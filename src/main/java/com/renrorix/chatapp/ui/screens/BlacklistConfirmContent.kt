/*
 * Builds the body of a dialog that asks the user to confirm blacklisting a friend. It shows an
 * icon, a title, an explanation and two buttons. The caller's showBlacklistConfirmDialog state
 * controls whether the dialog is visible, and both buttons clear it. Confirming launches a
 * repository call in the caller's scope. On success it sets the shared isBlacklist state, so every
 * composable reading that state updates; a failure is reported only in a toast.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns both MutableState values; this content writes them but never creates or resets
 * them.
 */
@Composable
internal fun BlacklistConfirmContent(
    showBlacklistConfirmDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    friend: User,
    context: Context,
    isBlacklist: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A red circle at ten percent alpha sits behind the block icon. The icon has a null
        // content description, so accessibility services treat it as decorative.
        Surface(
            modifier = Modifier.size(56.dp),
            shape = CircleShape,
            color = Color(0xFFFF3B30).copy(alpha = 0.1f),
        ) { Icon(Icons.Default.Block, contentDescription = null, tint = Color(0xFFFF3B30), modifier = Modifier.padding(14.dp)) }
        Text("加入黑名单", modifier = Modifier.padding(top = 16.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("加入黑名单后，你将不再接收对方私信，对方也无法向你发送消息", modifier = Modifier.padding(top = 8.dp), color = Color(0xFF999999), fontSize = 14.sp, textAlign = TextAlign.Center)
        Row(modifier = Modifier.fillMaxWidth().padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Cancel only hides the dialog; it makes no repository call and leaves isBlacklist
            // unchanged.
            Surface(modifier = Modifier.weight(1f).clickable { showBlacklistConfirmDialog.value = false }, shape = RoundedCornerShape(8.dp), color = Color(0xFFF5F5F5)) { Text("取消", modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), color = Color(0xFF666666), fontSize = 16.sp, textAlign = TextAlign.Center) }
            Surface(modifier = Modifier.weight(1f).clickable {
                // Hides the dialog at once, before the request finishes, so the outcome is
                // reported only by the toasts below.
                showBlacklistConfirmDialog.value = false
                // The request's lifetime follows the caller's scope rather than this dialog, so it
                // keeps running after the dialog has closed.
                scope.launch {
                    // Passing true asks for blacklisting. isBlacklist is set only on Success, so
                    // the UI never shows a change the repository rejected.
                    when (val r = UserRepository.setFriendBlacklist(friend.id, true)) {
                        is Result.Success -> { isBlacklist.value = true; Toast.makeText(context, "已加入黑名单", Toast.LENGTH_SHORT).show() }
                        is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }, shape = RoundedCornerShape(8.dp), color = Color(0xFFFF3B30)) { Text("确定", modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center) }
        }
    }
}
