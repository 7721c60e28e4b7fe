/*
 * Finds users by a phone number or ID typed into the search field and sends a friend request to
 * the one picked. A successful search fills `results`, which replaces the nearby-people entry with
 * a list. Picking a result sets `target`, and a non-null `target` opens the request dialog with a
 * greeting already filled in. Sending closes the dialog and reports the user through onAddFriend.
 * Whether the request goes out as "phone" or "id" depends on `searchedKeyword`, which records the
 * last successful search.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.FriendDTO
import kotlinx.coroutines.launch

/**
 * 添加朋友：按手机号或 ID 搜索用户，点击结果填写验证消息后发送好友申请；另有附近的人入口。
 * 申请发送成功（或直接成为好友）后回调 onAddFriend(用户)。
 */
@Composable
fun AddFriendScreen(
    onBack: () -> Unit,
    onAddFriend: (User) -> Unit,
    onNearbyPeople: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Live text of the search field; search() uses it trimmed.
    var keyword by remember { mutableStateOf("") }
    // Set only after a successful search, so it always matches the query behind the results now
    // shown.
    var searchedKeyword by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<FriendDTO>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    // Cleared when a search starts and whenever the field is edited, so "该用户不存在" disappears as
    // soon as the user types.
    var notFound by remember { mutableStateOf(false) }
    // A non-null value opens the request dialog; setting it back to null closes it.
    var target by remember { mutableStateOf<User?>(null) }
    var greeting by remember { mutableStateOf("") }
    // While true, the dialog cannot be dismissed and both of its buttons are disabled.
    var sending by remember { mutableStateOf(false) }

    fun search() {
        val k = keyword.trim()
        // A blank or whitespace-only entry shows a toast and sends no request.
        if (k.isEmpty()) {
            Toast.makeText(context, "请输入手机号或ID", Toast.LENGTH_SHORT).show()
            return
        }
        keyboardController?.hide()
        searching = true
        notFound = false
        scope.launch {
            // On error the old results are cleared, and notFound and searchedKeyword are left as
            // they were.
            when (val r = UserRepository.searchUser(k)) {
                is Result.Success -> {
                    results = r.data
                    searchedKeyword = k
                    notFound = r.data.isEmpty()
                }
                is Result.Error -> {
                    results = emptyList()
                    Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                }
            }
            // Reset after both outcomes, which re-enables the search button.
            searching = false
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            FriendPageTopBar(title = "添加朋友", onBack = onBack)
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = keyword,
                    onValueChange = { keyword = it; notFound = false },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("手机号/ID", color = Color(0xFF999999)) },
                    singleLine = true,
                    shape = RoundedCornerShape(20.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFF07C160),
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White
                    )
                )
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = { search() },
                    enabled = !searching,
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                ) { ButtonText(if (searching) "搜索中" else "搜索") }
            }
            if (notFound) {
                Text(
                    "该用户不存在",
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            }
            // With any results the list takes the nearby-people entry's place; with none, the
            // entry shows.
            if (results.isNotEmpty()) {
                val list = results
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    items(list.size) { index ->
                        MatchedItemsContent(list) { picked ->
                            target = picked as User
                            // The greeting is prefilled with the signed-in user's name; when
                            // getName() returns null it ends right after "我是".
                            greeting = "你好，我是${SessionManager.getName() ?: ""}"
                        }(this, index)
                    }
                }
            } else {
                // 附近的人入口
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).clickable { onNearbyPeople() },
                    color = Color.White
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(painterResource(R.drawable.ic_nearby_menu), contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.Unspecified)
                        Spacer(modifier = Modifier.width(12.dp))
                        Text("附近的人", fontSize = 16.sp, modifier = Modifier.weight(1f))
                        Icon(painterResource(R.drawable.ic_arrow_right), contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF999999))
                    }
                }
            }
        }
    }

    // Copied into a local val so the null check below smart-casts it inside the dialog's lambdas.
    val user = target
    if (user != null) {
        // Back or outside taps close the dialog only when no request is in flight.
        AlertDialog(
            onDismissRequest = { if (!sending) target = null },
            title = { Text("发送好友申请") },
            text = {
                Column {
                    Text("添加 ${user.name}（ID：${user.id}）", fontSize = 14.sp, color = Color(0xFF666666))
                    Spacer(modifier = Modifier.width(8.dp))
                    OutlinedTextField(
                        value = greeting,
                        onValueChange = { greeting = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text("验证消息") },
                        shape = RoundedCornerShape(8.dp)
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        sending = true
                        // 按手机号搜到的用户以手机号方式添加，否则以 ID 方式
                        val source = if (user.phone.isNotEmpty() && user.phone == searchedKeyword) "phone" else "id"
                        scope.launch {
                            // On success the toast shows the server's message from r.data, the
                            // dialog closes, and onAddFriend gets the user. On error the dialog
                            // stays open with the greeting intact.
                            when (val r = UserRepository.sendFriendRequest(user.id, greeting, source)) {
                                is Result.Success -> {
                                    Toast.makeText(context, r.data, Toast.LENGTH_SHORT).show()
                                    target = null
                                    onAddFriend(user)
                                }
                                is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                            }
                            // Reset after both outcomes so the dialog's buttons re-enable.
                            sending = false
                        }
                    },
                    enabled = !sending
                ) { Text("发送", color = Color(0xFF07C160)) }
            },
            dismissButton = {
                TextButton(onClick = { target = null }, enabled = !sending) { Text("取消") }
            }
        )
    }
}
