/*
 * Shows a group invitation through the shared RequestDetailLayout and sends the user's reply to
 * the server. Accept and reject each set isProcessing, call UserRepository in a coroutine and
 * toast the outcome. On success only, they call onGoToChat or onResultDone, and in both outcomes
 * they then clear isProcessing. RequestDetailLayout draws the header, the avatar and name, the
 * info lines, and either two buttons while status is pending or a result text otherwise.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.GroupInvitationDTO
import kotlinx.coroutines.launch

/**
 * 入群邀请详情：待处理时可接受（加入群聊后 onGoToChat）或拒绝（onResultDone）。
 */
@Composable
fun GroupInvitationDetailScreen(
    dto: GroupInvitationDTO,
    onNavigateBack: () -> Unit,
    onResultDone: () -> Unit,
    onGoToChat: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Disables both buttons while a reply is in flight, so accept and reject cannot overlap.
    var isProcessing by remember { mutableStateOf(false) }

    // onNameClick is a no-op, so tapping the avatar or name does nothing on this screen.
    RequestDetailLayout(
        title = "群聊邀请",
        avatar = dto.group_avatar,
        name = dto.group_name,
        onNameClick = {},
        lines = listOf("邀请人：${dto.inviter_name}", "附言：${dto.message.ifEmpty { "无" }}", "时间：${dto.request_time}"),
        status = dto.status,
        acceptLabel = "接受",
        isProcessing = isProcessing,
        onBack = onNavigateBack,
        onAccept = {
            isProcessing = true
            scope.launch {
                // isProcessing was set before launching, so the buttons stay disabled for the
                // whole call.
                when (val result = UserRepository.acceptGroupInvitation(dto.id)) {
                    is Result.Success -> {
                        Toast.makeText(context, "已加入群聊", Toast.LENGTH_SHORT).show()
                        // Neither handler changes dto.status, so if this screen is still shown
                        // after the callback, the pending buttons come back enabled once
                        // isProcessing resets.
                        onGoToChat()
                    }
                    is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                }
                // Reset on both outcomes, so a failed reply can be tried again.
                isProcessing = false
            }
        },
        onReject = {
            isProcessing = true
            scope.launch {
                // Same sequence as accept, calling onResultDone instead of onGoToChat on success.
                when (val result = UserRepository.rejectGroupInvitation(dto.id)) {
                    is Result.Success -> {
                        Toast.makeText(context, "已拒绝", Toast.LENGTH_SHORT).show()
                        onResultDone()
                    }
                    is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                }
                isProcessing = false
            }
        }
    )
}

/** 邀请 / 申请详情的共用布局：头像与名称、若干说明行、待处理时的两个按钮，已处理时显示结果。 */
@Composable
internal fun RequestDetailLayout(
    title: String,
    avatar: String,
    name: String,
    onNameClick: () -> Unit,
    lines: List<String>,
    status: String,
    acceptLabel: String,
    isProcessing: Boolean,
    onBack: () -> Unit,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFEDEDED))) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
            Box(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp).clickable { onBack() }.align(Alignment.CenterStart),
                    tint = Color.Unspecified
                )
                Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The avatar and the name share onNameClick, so both are tap targets for the same
            // action.
            Box(modifier = Modifier.clickable(onClick = onNameClick)) {
                AvatarWithAutoSeed(url = avatar, size = 64.dp, description = name, nickname = name)
            }
            Spacer(Modifier.height(8.dp))
            Text(name, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onNameClick))
            Spacer(Modifier.height(16.dp))
            // Each line fills the width, so it sits left-aligned even though the column centres
            // its children.
            lines.forEach { line ->
                Text(line, fontSize = 14.sp, color = Color(0xFF666666), modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp))
            }
        }
        Spacer(Modifier.height(24.dp))
        // Only the exact string "pending" shows the buttons; any other status, including an
        // unknown one, shows the result text.
        if (status == "pending") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The two buttons split the width equally via weight and are disabled together by
                // isProcessing.
                OutlinedButton(onClick = onReject, enabled = !isProcessing, modifier = Modifier.weight(1f)) {
                    Text("拒绝", color = Color(0xFF666666))
                }
                Button(
                    onClick = onAccept,
                    enabled = !isProcessing,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                ) { Text(acceptLabel) }
            }
        } else {
            // "accepted" and "approved" both read as 已同意 and "rejected" as 已拒绝; any other status
            // is shown as its raw string.
            Text(
                when (status) {
                    "accepted", "approved" -> "已同意"
                    "rejected" -> "已拒绝"
                    else -> status
                },
                fontSize = 15.sp,
                color = Color(0xFF999999),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)
            )
        }
    }
}
