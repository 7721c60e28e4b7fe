/*
 * Shows the user's contacts who are not yet in the group and invites one after a confirm dialog.
 * Contacts load once per groupId and are filtered against memberIds. Tapping a row stores it in
 * pending, which opens the dialog. Confirming calls UserRepository.addGroupMember in a coroutine
 * and, on success, hands onConfirm a User built from that contact. friends, isLoading and pending
 * are the only state the layout reads.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.FriendDTO
import kotlinx.coroutines.launch

/**
 * 邀请好友入群：列出不在群里的好友，点击后确认邀请。
 * 群开启入群验证时邀请需对方同意，服务器的提示原样显示；成功后 onConfirm(被邀请人)。
 */
@Composable
fun SelectFriendForInviteScreen(
    groupId: String,
    memberIds: List<String>,
    onBack: () -> Unit,
    onConfirm: (User) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var friends by remember { mutableStateOf<List<FriendDTO>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // pending is the contact awaiting confirmation; non-null means the dialog is shown, and each
    // way out of the dialog sets it back to null.
    var pending by remember { mutableStateOf<FriendDTO?>(null) }

    // Keyed only on groupId, so the load and the memberIds filter run again only when groupId
    // changes.
    LaunchedEffect(groupId) {
        when (val result = UserRepository.listContacts()) {
            is Result.Success -> friends = result.data.filter { it.id !in memberIds }
            is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
        // isLoading clears on success and on error alike, so a failed load ends on the empty-list
        // message after its toast.
        isLoading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFEDEDED))) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
            Box(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp).clickable { onBack() }.align(Alignment.CenterStart),
                    tint = Color.Unspecified
                )
                Text("邀请好友", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
            }
        }
        when {
            // Loading is checked before emptiness, so the empty list present before the first load
            // shows the spinner rather than the empty message.
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            friends.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("没有可邀请的好友", color = Color(0xFF999999), fontSize = 14.sp)
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize().background(Color.White)) {
                // Rows are keyed by contact id, so ids must be unique within friends, since
                // LazyColumn rejects duplicate keys.
                items(friends, key = { it.id }) { friend ->
                    val name = friend.remark.ifEmpty { friend.name }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { pending = friend }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label and description use the remark when one is set, while nickname
                        // always gets the contact's own name.
                        AvatarWithAutoSeed(url = friend.avatar, size = 40.dp, description = name, nickname = friend.name)
                        Spacer(Modifier.width(12.dp))
                        Text(name, fontSize = 16.sp)
                    }
                    HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 0.5.dp)
                }
            }
        }
    }

    // let captures the contact, so the confirm handler can clear pending and still use it inside
    // the coroutine.
    pending?.let { friend ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("邀请好友") },
            text = { Text("邀请 ${friend.remark.ifEmpty { friend.name }} 加入群聊？") },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    scope.launch {
                        // pending was set to null before this launch, so the dialog closes at once
                        // while the request is in flight; a failure only toasts, and nothing is
                        // retried.
                        when (val result = UserRepository.addGroupMember(groupId, friend.id)) {
                            is Result.Success -> {
                                // The success payload itself is the toast text.
                                Toast.makeText(context, result.data, Toast.LENGTH_SHORT).show()
                                // The User passed on carries only id, name and avatar; a remark is
                                // not included.
                                onConfirm(User(id = friend.id, name = friend.name, avatar = friend.avatar))
                            }
                            is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("邀请") }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("取消") } }
        )
    }
}
