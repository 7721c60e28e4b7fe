package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.FriendRequestDTO
import com.renrorix.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.launch

/**
 * 好友申请详情：显示申请人和验证消息；待处理时可同意或拒绝。
 * 成功后回调 onAccepted / onRejected（由外部返回上一页），失败时提示并留在本页。
 */
@Composable
fun FriendRequestDetailScreen(
    request: FriendRequestDTO,
    onBack: () -> Unit,
    onAccepted: () -> Unit,
    onRejected: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var processing by remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            FriendPageTopBar(title = "好友申请", onBack = onBack)
            Surface(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), color = Color.White) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    NetworkAvatar(avatarUrl = request.sender_avatar, name = request.sender_name, size = 72)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(request.sender_name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    if (request.request_time.isNotEmpty()) {
                        Text(request.request_time, fontSize = 12.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
            Surface(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), color = Color.White) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Text("验证消息", fontSize = 14.sp, color = Color(0xFF999999))
                    Text(
                        request.message.ifEmpty { "对方没有留言" },
                        fontSize = 15.sp,
                        color = Color(0xFF333333),
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.height(32.dp))
            if (request.status == "pending") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    OutlinedButton(
                        onClick = {
                            processing = true
                            scope.launch {
                                when (val r = UserRepository.rejectFriendRequest(request.id)) {
                                    is Result.Success -> {
                                        Toast.makeText(context, "已拒绝", Toast.LENGTH_SHORT).show()
                                        onRejected()
                                    }
                                    is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                                }
                                processing = false
                            }
                        },
                        enabled = !processing,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp)
                    ) { Text("拒绝", color = Color(0xFF666666), fontSize = 16.sp) }
                    Button(
                        onClick = {
                            processing = true
                            scope.launch {
                                when (val r = UserRepository.acceptFriendRequest(request.id)) {
                                    is Result.Success -> {
                                        Toast.makeText(context, "已添加为好友", Toast.LENGTH_SHORT).show()
                                        onAccepted()
                                    }
                                    is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                                }
                                processing = false
                            }
                        },
                        enabled = !processing,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                    ) { ButtonText("同意") }
                }
            } else {
                Text(
                    text = if (request.status == "accepted") "已同意该申请" else if (request.status == "rejected") "已拒绝该申请" else "该申请已过期",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            }
        }
    }
}
