package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.launch

/** 备注最长字数 */
private const val MAX_REMARK_LENGTH = 20

/**
 * 编辑好友：修改备注、删除好友。
 * 保存备注成功后先回调 onRemarkSaved(新备注) 再 onSave；删除好友成功后直接 onSave（外部连同资料页一起返回）。
 */
@Composable
fun FriendEditScreen(
    user: User,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onRemarkSaved: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var remark by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // 读取当前备注
    LaunchedEffect(user.id) {
        when (val r = UserRepository.getFriendSetting(user.id)) {
            is Result.Success -> remark = r.data.remark
            is Result.Error -> {}
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            FriendPageTopBar(title = "设置备注", onBack = onBack) {
                TextButton(
                    onClick = {
                        val newRemark = remark.trim()
                        saving = true
                        scope.launch {
                            when (val r = UserRepository.updateFriendRemark(user.id, newRemark)) {
                                is Result.Success -> {
                                    // The local friend row takes it too, so the contacts list that
                                    // shows local rows first does not show the old name.
                                    LocalMessageRepository.getInstance(context).friendDao.updateFriendRemark(user.id, newRemark)
                                    Toast.makeText(context, "备注已保存", Toast.LENGTH_SHORT).show()
                                    onRemarkSaved(newRemark)
                                    onSave()
                                }
                                is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                            }
                            saving = false
                        }
                    },
                    enabled = !saving,
                    modifier = Modifier.align(Alignment.CenterEnd)
                ) { Text("保存", color = Color(0xFF07C160), fontSize = 16.sp) }
            }
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text("备注名", fontSize = 14.sp, color = Color(0xFF999999))
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = remark,
                    onValueChange = { if (it.length <= MAX_REMARK_LENGTH) remark = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(user.name, color = Color(0xFFBBBBBB)) },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFF07C160),
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White
                    )
                )
                Text(
                    "昵称：${user.name}",
                    fontSize = 13.sp,
                    color = Color(0xFF999999),
                    modifier = Modifier.padding(top = 8.dp)
                )
                Spacer(modifier = Modifier.height(48.dp))
                Button(
                    onClick = { showDeleteDialog = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF3B30))
                ) { ButtonText("删除好友") }
            }
        }
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("删除好友") },
            text = { Text("将联系人「${remark.ifEmpty { user.name }}」删除，同时删除与该联系人的聊天记录") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    scope.launch {
                        when (val r = UserRepository.deleteFriend(user.id)) {
                            is Result.Success -> {
                                // 本地会话和消息一并删除
                                LocalMessageRepository.getInstance(context).deleteChatByTargetId(user.id)
                                Toast.makeText(context, "已删除好友", Toast.LENGTH_SHORT).show()
                                onSave()
                            }
                            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("删除", color = Color(0xFFFF3B30)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("取消") }
            }
        )
    }
}
