/*
 * Lets the user pick recent friend and group chats and forwards every message ID in
 * conversationIds to each picked target. A LaunchedEffect reads local friend chats and group chats
 * once, merges them into ForwardTarget rows, sorts pinned rows first and then the newest, and the
 * search query filters that list on each recomposition. The selected set and the isSending flag
 * drive the send button. forward() resolves a chat ID for friends through getOrCreateChat, then
 * calls the friend or the group forward request once per message. Only a run with no failure shows
 * a toast, calls onForwardComplete and then onBack; any failure keeps the screen open.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.ui.components.CircularCheckBox
import com.renrorix.chatapp.ui.components.GroupAvatarView
import com.renrorix.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.launch

/**
 * 转发：选择好友或群聊（最近会话，置顶在前、按最后时间排序，可搜索名称/备注/ID），
 * 把 conversationIds 中的每条消息转发给每个目标。
 *
 * @param conversationIds 要转发的消息 ID
 * @param isConversations 消息是否来自群聊
 */
@Composable
fun ForwardScreen(
    conversationIds: List<String>,
    isConversations: Boolean,
    onBack: () -> Unit,
    onForwardComplete: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one repository instance instead of looking it up again.
    val localRepo = remember { LocalMessageRepository.getInstance(context) }

    // Stays empty until the LaunchedEffect finishes, so the list is blank at first.
    var targets by remember { mutableStateOf<List<ForwardTarget>>(emptyList()) }
    // Membership checks on this set use ForwardTarget's equals.
    var selected by remember { mutableStateOf<Set<ForwardTarget>>(emptySet()) }
    var query by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }

    // The system back gesture takes the same path as the back icon.
    BackHandler { onBack() }

    // Keyed on Unit, so it loads once each time the screen enters composition; chats that change
    // afterwards are not reloaded.
    LaunchedEffect(Unit) {
        // Friend rows pass no remark or member count and take ForwardTarget's defaults for both.
        val friends = localRepo.getAllLocalChats().map {
            ForwardTarget(it.targetId, ForwardTargetType.FRIEND, it.targetName, it.targetAvatar, lastTime = it.lastTime, isPinned = it.isPinned)
        }
        val groups = localRepo.getAllLocalGroupChats().map {
            // A group's avatar field holds memberAvatars, which the row later splits on commas.
            ForwardTarget(it.groupId, ForwardTargetType.GROUP, it.groupName, it.memberAvatars, it.remark, it.lastTime, it.memberCount, it.isPinned)
        }
        // Pinned rows come first because true sorts above false in descending order, then newer
        // lastTime values. For example, a pinned chat at time 100 comes before an unpinned one at
        // 200, and unpinned 200 comes before unpinned 150.
        targets = (friends + groups).sortedWith(compareByDescending<ForwardTarget> { it.isPinned }.thenByDescending { it.lastTime })
    }

    // Name and remark use a case-insensitive substring match on the raw query, but the ID must
    // equal the trimmed query exactly; " g42 " therefore matches the ID "g42".
    val shown = if (query.isBlank()) targets else targets.filter {
        it.name.contains(query, ignoreCase = true) || it.remark.contains(query, ignoreCase = true) || it.id == query.trim()
    }

    // 逐条转发到每个目标：好友先取会话 ID，群聊直接按群 ID
    fun forward() {
        // Returns early when nothing is selected or a send is still running; the send button calls
        // this even while it is grey.
        if (selected.isEmpty() || isSending) return
        isSending = true
        scope.launch {
            // Keeps only the most recent error message, because each later failure overwrites it.
            var failMessage: String? = null
            // Targets are handled one after another, and each request is awaited before the next
            // starts.
            for (target in selected) {
                // A friend target needs its chat ID from getOrCreateChat; if that fails, continue
                // skips all of that friend's messages. A group target uses its group ID directly.
                val chatId = if (target.type == ForwardTargetType.FRIEND) {
                    when (val r = UserRepository.getOrCreateChat(target.id)) {
                        is Result.Success -> r.data
                        is Result.Error -> { failMessage = r.message; continue }
                    }
                } else target.id
                // Each message is forwarded on its own, in list order; 3 messages to 2 friends
                // make 2 getOrCreateChat calls and 6 forward calls.
                for (messageId in conversationIds) {
                    val result = if (target.type == ForwardTargetType.FRIEND) {
                        UserRepository.forwardMessage(messageId, chatId)
                    } else {
                        UserRepository.forwardGroupMessage(messageId, chatId)
                    }
                    // A failed forward does not stop the loops; the remaining messages and targets
                    // are still sent.
                    if (result is Result.Error) failMessage = result.message
                }
            }
            // Cleared before the toast so the button text returns at once.
            isSending = false
            // Any single failure counts as failure for the whole run; the selection is kept, so
            // sending again also forwards to targets that had already succeeded.
            if (failMessage == null) {
                Toast.makeText(context, "已转发", Toast.LENGTH_SHORT).show()
                onForwardComplete()
                onBack()
            } else {
                Toast.makeText(context, failMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFEDEDED))) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 2.dp) {
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)) {
                Icon(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp).clickable { onBack() }.align(Alignment.CenterStart),
                    tint = Color.Unspecified
                )
                // The count is shown only when more than one message is being forwarded.
                Text(
                    text = if (conversationIds.size > 1) "逐条转发（${conversationIds.size}条）" else "转发给",
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Surface(
                    modifier = Modifier.align(Alignment.CenterEnd).clickable { forward() },
                    shape = RoundedCornerShape(6.dp),
                    color = if (selected.isNotEmpty()) Color(0xFF07C160) else Color(0xFFCCCCCC)
                ) {
                    if (isSending) {
                        CircularProgressIndicator(modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp).size(16.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text(
                            text = if (selected.isEmpty()) "发送" else "发送(${selected.size})",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color.White,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
        // 搜索框
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            shape = RoundedCornerShape(6.dp),
            color = Color.White
        ) {
            Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                if (query.isEmpty()) Text("搜索", color = Color(0xFF999999), fontSize = 14.sp)
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 14.sp),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        Text("最近聊天", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = Color(0xFF999999), fontSize = 13.sp)
        LazyColumn(modifier = Modifier.fillMaxSize().background(Color.White)) {
            // The key joins type and ID so a friend and a group that share an ID stay separate
            // items.
            items(shown, key = { "${it.type}_${it.id}" }) { target ->
                val isChecked = target in selected
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selected = if (isChecked) selected - target else selected + target }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularCheckBox(isChecked)
                    Box(modifier = Modifier.padding(horizontal = 12.dp)) {
                        if (target.type == ForwardTargetType.GROUP) {
                            GroupAvatarView(
                                memberAvatars = target.avatar.split(",").filter { it.isNotEmpty() },
                                groupName = target.name,
                                size = 40
                            )
                        } else {
                            NetworkAvatar(target.avatar, target.name, 40)
                        }
                    }
                    // A non-empty remark takes precedence over the name.
                    val title = target.remark.ifEmpty { target.name }
                    Text(
                        text = if (target.type == ForwardTargetType.GROUP && target.memberCount > 0) "$title(${target.memberCount})" else title,
                        fontSize = 16.sp,
                        color = Color.Black
                    )
                }
                HorizontalDivider(modifier = Modifier.padding(start = 68.dp), color = Color(0xFFEEEEEE), thickness = 0.5.dp)
            }
        }
    }
}
