/*
 * Builds a list of recent local chats and group chats and sends a user's card to the one tapped.
 * The list is read from LocalMessageRepository once per user.id, merged and sorted. Each row
 * launches sendCard in the dialog's coroutine scope. The dialog closes only when sendCard reports
 * success, so after a failure the user can pick again.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.launch

/** 分享名片：选择一个最近会话（好友或群聊），把 [user] 的名片发过去 */
@Composable
fun ShareCardDialog(user: User, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var targets by remember { mutableStateOf<List<CardShareTarget>>(emptyList()) }

    LaunchedEffect(user.id) {
        val localRepo = LocalMessageRepository.getInstance(context)
        // The chat with the card's own user is left out; group chats are not filtered.
        val friends = localRepo.getAllLocalChats().filter { it.targetId != user.id }.map {
            CardShareTarget(it.targetId, CardShareType.FRIEND, it.targetName, it.targetAvatar, it.lastTime, isPinned = it.isPinned)
        }
        // Group targets fill the avatar slot with memberAvatars and also pass memberCount, which
        // friend targets omit.
        val groups = localRepo.getAllLocalGroupChats().map {
            CardShareTarget(it.groupId, CardShareType.GROUP, it.groupName, it.memberAvatars, it.lastTime, it.memberCount, it.isPinned)
        }
        // Pinned targets come first, then newer lastTime: a pinned chat from last week sorts above
        // an unpinned one from a minute ago.
        targets = (friends + groups).sortedWith(compareByDescending<CardShareTarget> { it.isPinned }.thenByDescending { it.lastTime })
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
            Column(modifier = Modifier.padding(vertical = 16.dp)) {
                Text("分享名片给", modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), fontSize = 16.sp)
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // The key joins type and id, so a friend and a group with the same id do not
                    // collide.
                    items(targets, key = { "${it.type}_${it.id}" }) { target ->
                        Text(target.name, modifier = Modifier.fillMaxWidth()
                            .clickable { scope.launch { if (sendCard(user, target, context)) onDismiss() } }
                            .padding(horizontal = 20.dp, vertical = 12.dp), color = Color(0xFF333333), fontSize = 15.sp)
                    }
                }
            }
        }
    }
}

/**
 * A group card goes straight to the group id. A friend card first needs a chat from
 * getOrCreateChat, and an error from that step is returned as the send result.
 */
private suspend fun sendCard(user: User, target: CardShareTarget, context: Context): Boolean {
    val result = if (target.type == CardShareType.GROUP) {
        UserRepository.sendCardGroupMessage(target.id, user.id, user.name, user.avatar)
    } else {
        when (val chat = UserRepository.getOrCreateChat(target.id)) {
            is Result.Success -> UserRepository.sendCardMessage(chat.data, user.id, user.name, user.avatar)
            is Result.Error -> chat
        }
    }
    // The cast assumes Success and Error are the only outcomes, as the two-branch when blocks here
    // also do.
    Toast.makeText(context, if (result is Result.Success) "已发送" else (result as Result.Error).message, Toast.LENGTH_SHORT).show()
    return result is Result.Success
}
