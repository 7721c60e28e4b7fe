/*
 * Runs a support chat whose text and image messages are stored on the server and fetched again
 * from it. On entry the screen loads the history, marks it read and reads the agent's online
 * status. It then polls every five seconds for replies. Outgoing text appears at once as a local
 * message whose id starts with local_ and whose status is UPLOADING. fetchMessages keeps such
 * messages at the end of each rebuilt list until they are swapped for the server copy or marked
 * failed. The list helpers below find a message by id and replace it with an edited copy, so the
 * snapshot list notifies the UI.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.MessageType
import com.renrorix.chatapp.data.UploadStatus
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.ServiceChatMessageDTO
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 在线客服：与客服的文字/图片对话，消息保存在服务端，重新打开时再拉取 */
@Composable
fun CustomerServiceScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<Message>() }
    // Ids of local messages still waiting for a send result. An id is removed on success or on
    // failure.
    val pendingUploadIds = remember { mutableStateListOf<String>() }
    val isLoading = remember { mutableStateOf(true) }
    // Id of the newest server message from the last successful fetch, or empty when the server
    // returned none. The poll compares it before and after each fetch to detect new messages.
    val lastMessageId = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    // Stays null until getAdminStatus succeeds, and while null the status line under the title is
    // hidden. A failed call leaves it null.
    val adminStatus = remember { mutableStateOf<UserRepository.AdminStatus?>(null) }
    val sendingImage = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Runs as long as the screen is composed, because the endless loop ends only when the effect's
    // coroutine is cancelled. Exceptions from markServiceChatRead are swallowed, so they cannot
    // stop loading or polling.
    LaunchedEffect(Unit) {
        fetchMessages(messages, context, isLoading, lastMessageId, false)
        try { UserRepository.markServiceChatRead() } catch (_: Exception) {}
        (UserRepository.getAdminStatus() as? Result.Success)?.let { adminStatus.value = it.data }
        // 客服回复靠轮询拉取
        while (true) {
            delay(5_000)
            val before = lastMessageId.value
            fetchMessages(messages, context, isLoading, lastMessageId, true)
            // Marks the chat read only when the newest server id changed, e.g. from 41 to 42 after
            // an agent reply, so quiet polls make no extra call.
            if (lastMessageId.value != before) {
                try { UserRepository.markServiceChatRead() } catch (_: Exception) {}
            }
        }
    }
    // 有新消息时滚到底部
    LaunchedEffect(messages.size) {
        // Keyed on the count, so it scrolls when messages are added or removed but not when one is
        // replaced in place and the size stays the same.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // GetContent gives null when the user cancels the picker, and then nothing is sent.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // Set before launching, so the image button shows a spinner and stays disabled until
            // pickImageAndSend returns.
            sendingImage.value = true
            scope.launch {
                pickImageAndSend(uri, context, messages, isLoading, lastMessageId)
                sendingImage.value = false
            }
        }
    }

    // Blank input is ignored. The field is cleared before the request, so the user can type the
    // next message while this one is sending.
    fun sendText() {
        val content = input.value.trim()
        if (content.isEmpty()) return
        input.value = ""
        // The local_ prefix is what lets fetchMessages keep this message across polls until it is
        // resolved.
        val msg = Message(
            id = "local_${System.currentTimeMillis()}",
            content = content,
            senderId = SessionManager.getUserId() ?: "",
            isSelf = true,
            uploadStatus = UploadStatus.UPLOADING
        )
        // Shown at once with UPLOADING status, which the bubble renders as 发送中...
        messages.add(msg)
        pendingUploadIds.add(msg.id)
        scope.launch {
            val sendRes = UserRepository.sendChatMessage(content)
            if (sendRes is Result.Success) {
                replaceWithServerMessage(sendRes, msg, content, messages, pendingUploadIds, context, isLoading, lastMessageId)
            } else if (sendRes is Result.Error) {
                // On failure the message keeps its local_ id, so later polls still carry it at the
                // end of the list, now shown as 发送失败.
                pendingUploadIds.remove(msg.id)
                updateMessageUploadStatus(messages, msg.id, UploadStatus.FAILED, sendRes.message)
                Toast.makeText(context, "发送失败: ${sendRes.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBackClick) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                    Column {
                        Text(text = "在线客服", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        adminStatus.value?.let {
                            Text(
                                if (it.isOnline) "客服在线" else "客服暂时离线，留言后会尽快回复",
                                color = if (it.isOnline) Color(0xFF07C160) else Color(0xFF999999),
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The spinner shows only while the list is empty. Silent polls never set isLoading
                // to true, so they never swap the list for a spinner.
                if (isLoading.value && messages.isEmpty()) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color(0xFF07C160))
                } else if (messages.isEmpty()) {
                    Text("您好，请问有什么可以帮您？", color = Color(0xFF999999), fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Items are keyed by message id, so a local message renamed to its server
                        // id is treated as a new item.
                        items(messages, key = { it.id }) { m -> ServiceMessageBubble(m) }
                    }
                }
            }
            Surface(color = Color.White) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Disabled while an image is sending, so this button starts at most one image
                    // send at a time.
                    IconButton(onClick = { imageLauncher.launch("image/*") }, enabled = !sendingImage.value) {
                        if (sendingImage.value) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(0xFF07C160))
                        } else {
                            Icon(Icons.Default.Image, contentDescription = "发送图片", tint = Color(0xFF666666))
                        }
                    }
                    OutlinedTextField(
                        value = input.value,
                        onValueChange = { input.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("请输入您的问题") },
                        maxLines = 4
                    )
                    // Enabled only for non-blank input, matching the check inside sendText.
                    Button(
                        onClick = { sendText() },
                        enabled = input.value.isNotBlank(),
                        modifier = Modifier.padding(start = 8.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                    ) { Text("发送", color = Color.White) }
                }
            }
        }
    }
}

/**
 * Puts the user's own messages on the right and others on the left. Only others get a sender
 * label, which defaults to 客服 when senderName is empty. Images render as a cropped 160dp square
 * loaded from the content string, and text renders as a bubble up to 260dp wide. Below the bubble
 * it shows the sending state, or the send time once the status is NONE and a time exists.
 */
@Composable
private fun ServiceMessageBubble(m: Message) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (m.isSelf) Arrangement.End else Arrangement.Start
    ) {
        Column(horizontalAlignment = if (m.isSelf) Alignment.End else Alignment.Start) {
            if (!m.isSelf) {
                Text(m.senderName.ifEmpty { "客服" }, color = Color(0xFF999999), fontSize = 11.sp)
            }
            if (m.type == MessageType.IMAGE) {
                AsyncImage(
                    model = m.content,
                    contentDescription = "图片",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(160.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFE0E0E0))
                )
            } else {
                Text(
                    text = m.content,
                    modifier = Modifier
                        .widthIn(max = 260.dp)
                        .background(if (m.isSelf) Color(0xFF95EC69) else Color.White, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    fontSize = 15.sp,
                    color = Color(0xFF1A1A1A)
                )
            }
            when (m.uploadStatus) {
                UploadStatus.UPLOADING -> Text("发送中...", color = Color(0xFF999999), fontSize = 11.sp)
                UploadStatus.FAILED -> Text("发送失败", color = Color(0xFFFF5252), fontSize = 11.sp)
                UploadStatus.NONE -> if (m.sendTime.isNotEmpty()) Text(m.sendTime, color = Color(0xFFBBBBBB), fontSize = 10.sp)
            }
        }
    }
}

/**
 * Admin records become the agent's side, and every other record is treated as the current user's
 * own. Without a server id, one is built from the creation time and the content's hash, so the
 * same text at the same time always gets the same id. Any type other than image is shown as text.
 */
private fun ServiceChatMessageDTO.toMessage(myId: String): Message = Message(
    id = id ?: "cs_${created_at}_${content.hashCode()}",
    content = content,
    senderId = if (is_admin) "admin" else myId,
    senderName = if (is_admin) "客服" else "",
    sendTime = created_at,
    isSelf = !is_admin,
    type = if (type == "image") MessageType.IMAGE else MessageType.TEXT
)

/**
 * 从服务端拉取客服消息并替换列表；silent 为 true 时不显示加载状态也不提示错误。
 * 发送中的本地消息（id 以 local_ 开头）保留在列表末尾。
 */
internal suspend fun fetchMessages(
    messages: SnapshotStateList<Message>,
    context: Context,
    isLoading: MutableState<Boolean>,
    lastMessageId: MutableState<String>,
    silent: Boolean
) {
    // Silent calls, used by polling, leave the loading flag alone at the start but still clear it
    // at the end.
    if (!silent) isLoading.value = true
    when (val r = UserRepository.listChatMessages()) {
        is Result.Success -> {
            val myId = SessionManager.getUserId() ?: ""
            val server = r.data.messages.map { it.toMessage(myId) }
            // Every message whose id starts with local_ is kept, failed ones included, and
            // appended after the server messages in its current order.
            val pending = messages.filter { it.id.startsWith("local_") }
            // Clearing and re-adding rebuilds the list from the server response plus the local_
            // messages. Edits made to server messages in place do not survive a fetch.
            messages.clear()
            messages.addAll(server + pending)
            // Taken from the server part only, so pending local messages never count as the newest
            // id.
            lastMessageId.value = server.lastOrNull()?.id ?: ""
        }
        is Result.Error -> if (!silent) Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
    }
    // Runs after both success and error.
    isLoading.value = false
}

/** 发送成功后把本地临时消息换成服务端消息（id 改为服务端 id），并结束其发送状态 */
internal fun replaceMessageWithServerMsg(
    messages: SnapshotStateList<Message>,
    pendingUploadIds: SnapshotStateList<String>,
    localId: String,
    serverId: String,
    content: String
) {
    // localId is the temporary local_ id, and serverId is the id returned by the send.
    val i = messages.indexOfFirst { it.id == localId }
    // 服务端消息若已被轮询拉到，去掉本地这条，避免重复
    if (i >= 0) {
        // If a poll has already brought in the server copy, say id 88, while local_1700 is still
        // listed, the local row is removed. Otherwise it is renamed to 88 and given the content
        // and status NONE. When the two ids are equal, the row is always updated in place.
        if (serverId != localId && messages.any { it.id == serverId }) messages.removeAt(i)
        else messages[i] = messages[i].copy(id = serverId, content = content, uploadStatus = UploadStatus.NONE)
    }
    // Removed even when the local message was not found in the list.
    pendingUploadIds.remove(localId)
}

/** 更新列表中某条消息的发送状态（失败时带原因） */
internal fun updateMessageUploadStatus(messages: SnapshotStateList<Message>, id: String, status: UploadStatus, reason: String = "") {
    // Does nothing when the id is not in the list.
    val i = messages.indexOfFirst { it.id == id }
    if (i >= 0) messages[i] = messages[i].copy(uploadStatus = status, uploadFailReason = reason)
}

/** 更新列表中某条消息的上传进度 */
internal fun updateMessageUploadProgress(messages: SnapshotStateList<Message>, id: String, progress: Float) {
    // The progress is stored as given, and no range is enforced here.
    val i = messages.indexOfFirst { it.id == id }
    if (i >= 0) messages[i] = messages[i].copy(uploadProgress = progress)
}
