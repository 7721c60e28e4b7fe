package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.service.MessagePollingService
import kotlinx.coroutines.launch

/**
 * 用户资料页（好友 / 陌生人 / 自己）。
 * 好友：资料、置顶/免打扰、清空消息、投诉、发消息、拉黑；右上角更多进入编辑（备注、删除好友）。
 * 非好友：添加到通讯录（按我发出的申请显示已申请或被拒绝后的剩余小时数）、拉黑。
 *
 * @param source 添加来源（发送好友申请时带上，如 "group"、"card"）
 */
@Composable
fun FriendDetailScreen(
    user: User,
    planSelected: Boolean,
    isSelf: Boolean,
    source: String,
    onBackClick: () -> Unit,
    onOpenChat: (User) -> Unit,
    onEditFriendProfileClick: () -> Unit,
    onPlanSelectedChange: (Boolean) -> Unit,
    onReportClick: () -> Unit,
    onPaySuccess: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    val isFriendLocal = remember { mutableStateOf(false) }
    val remark = remember { mutableStateOf("") }
    val friendStatus = remember { mutableStateOf(user.status.ifEmpty { "离线" }) }
    val isPinned = remember { mutableStateOf(false) }
    val isMuted = remember { mutableStateOf(false) }
    val chatId = remember { mutableStateOf("") }
    val isBlacklist = remember { mutableStateOf(false) }
    val addFriendState = remember { mutableStateOf<AddFriendButtonState>(AddFriendButtonState.CanAdd) }
    val sending = remember { mutableStateOf(false) }
    val showClearMsgDialog = remember { mutableStateOf(false) }
    val showCardDialog = remember { mutableStateOf(false) }
    val showBlacklistConfirmDialog = remember { mutableStateOf(false) }

    // 每次回到本页（例如修改备注后）重新读取
    DisposableEffect(lifecycleOwner, user.id) {
        FriendDetailLifecycleEffect(
            lifecycleOwner, scope, user, isSelf, isFriendLocal, remark, friendStatus,
            isPinned, isMuted, chatId, isBlacklist
        )(this)
    }
    LaunchedEffect(user.id) {
        if (!isSelf) loadAddFriendState(user, addFriendState)
    }
    // 在线状态推送
    DisposableEffect(user.id) {
        MessagePollingService.setOnlineStatusListener { userId, status ->
            if (userId == user.id) friendStatus.value = status
        }
        FriendDetailOnDispose()
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(color = Color.White) {
                FriendDetailTopBar(onBack = onBackClick, isSelf = isSelf, onEdit = onEditFriendProfileClick, isFriendLocal = isFriendLocal)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                Surface(color = Color.White, modifier = Modifier.fillMaxWidth()) {
                    Column { FriendDetailProfileContent(friend = user, remark = remark) }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Surface(color = Color.White, modifier = Modifier.fillMaxWidth()) {
                    Column {
                        FriendDetailColumnContent(
                            friend = user,
                            isSelf = isSelf,
                            onComplaint = onReportClick,
                            isFriendLocal = isFriendLocal,
                            friendStatus = friendStatus,
                            isPinned = isPinned,
                            scope = scope,
                            context = context,
                            onPinChange = { pinned ->
                                scope.launch { pinFriendChat(user, pinned, context, {}, isPinned, isMuted) }
                            },
                            isMuted = isMuted,
                            chatId = chatId,
                            showClearMsgDialog = showClearMsgDialog,
                            showCardDialog = showCardDialog
                        )
                    }
                }
                // 为好友开通会员
                if (!isSelf && isFriendLocal.value) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Surface(color = Color.White, modifier = Modifier.fillMaxWidth()) {
                        Text("为好友开通会员", modifier = Modifier.fillMaxWidth().clickable { onPaySuccess("yearly") }.padding(16.dp), color = Color(0xFF333333), fontSize = 15.sp)
                    }
                }
                // 非好友的投诉入口（好友的在功能设置里）
                if (!isSelf && !isFriendLocal.value) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Surface(color = Color.White, modifier = Modifier.fillMaxWidth()) {
                        Column { ComplaintRow(onComplaint = onReportClick) }
                    }
                }
            }

            if (!isSelf) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    if (isFriendLocal.value) {
                        Button(
                            onClick = { onOpenChat(user) },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                        ) { ButtonText("发消息") }
                    } else {
                        val state = addFriendState.value
                        Button(
                            onClick = {
                                sending.value = true
                                scope.launch {
                                    sendFriendRequest(user, source, context, isFriendLocal, chatId, addFriendState, sending)
                                }
                            },
                            enabled = state is AddFriendButtonState.CanAdd && !sending.value && !isBlacklist.value,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                        ) {
                            ButtonText(
                                when (state) {
                                    is AddFriendButtonState.CanAdd -> if (sending.value) "发送中..." else "添加到通讯录"
                                    is AddFriendButtonState.AlreadyApplied -> "已发送申请"
                                    is AddFriendButtonState.Rejected -> "对方已拒绝，${state.remainingHours}小时后可再次申请"
                                }
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    Button(
                        onClick = {
                            if (isBlacklist.value) {
                                scope.launch { removeFromBlacklist(user, context, isBlacklist) }
                            } else {
                                showBlacklistConfirmDialog.value = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        border = if (isBlacklist.value) null else BorderStroke(1.dp, Color(0xFFFF3B30)),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isBlacklist.value) Color(0xFFFF3B30) else Color.White
                        )
                    ) { BlacklistButtonLabel(isBlacklist) }
                }
            }
        }
    }

    if (showClearMsgDialog.value) {
        Dialog(onDismissRequest = { showClearMsgDialog.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                ClearMessagesDialogContent(showClearMsgDialog, scope, context, user, chatId)()
            }
        }
    }
    if (showCardDialog.value) ShareCardDialog(user) { showCardDialog.value = false }
    if (showBlacklistConfirmDialog.value) {
        Dialog(onDismissRequest = { showBlacklistConfirmDialog.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                BlacklistConfirmContent(showBlacklistConfirmDialog, scope, user, context, isBlacklist)
            }
        }
    }
}
