/*
 * Lets the user pick group members from their contact list, optionally name the group, and create
 * the group on the server. The contacts are fetched once on first composition. Until that fetch
 * ends a spinner shows, and after it the screen shows either an empty notice or a checklist. The
 * selection lives in a snapshot list matched by friend id, and it drives both the checkboxes and
 * the count on the done button. Pressing done copies the selection, calls createGroup with the
 * trimmed name and the member ids, and passes the new group's id and name plus the members' names
 * to onCreated.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.FriendDTO
import com.renrorix.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.launch

/**
 * 发起群聊：从好友中选择成员，可填写群名；创建成功后回调 onCreated(群ID, 群名, 被邀请成员名称)。
 */
@Composable
fun CreateGroupScreen(
    onBack: () -> Unit,
    onCreated: (String, String, List<String>) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the one-time load below fills this. On a load error it stays empty, so the screen falls
    // through to the no-friends notice.
    var friends by remember { mutableStateOf<List<FriendDTO>>(emptyList()) }
    // Holds whole FriendDTO objects, but membership is always tested by id, so the toggle adds a
    // friend at most once.
    val selectedMembers = remember { mutableStateListOf<FriendDTO>() }
    var groupName by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(true) }
    // Stops the done button from sending a second create request while one is in flight. It is
    // reset after either outcome.
    var isCreating by remember { mutableStateOf(false) }

    // Keyed on Unit, so contacts are fetched once each time this screen is entered, not on every
    // recomposition. isLoading is cleared whether the call succeeds or fails.
    LaunchedEffect(Unit) {
        when (val result = UserRepository.listContacts()) {
            is Result.Success -> friends = result.data
            is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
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
                Text("发起群聊", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
                Button(
                    onClick = {
                        if (isCreating) return@Button
                        if (selectedMembers.isEmpty()) {
                            // Nothing is sent and isCreating stays false, so the user can select
                            // members and press again.
                            Toast.makeText(context, "请选择群成员", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        isCreating = true
                        val members = selectedMembers.toList()
                        scope.launch {
                            // Members were copied before launch, so toggling checkboxes during the
                            // request changes neither the ids sent nor the names given to
                            // onCreated. The name is trimmed and may be empty, since the field is
                            // optional.
                            when (val result = UserRepository.createGroup(groupName.trim(), members.map { it.id })) {
                                is Result.Success -> onCreated(
                                    result.data.id,
                                    result.data.name,
                                    members.map { it.name }
                                )
                                is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                            }
                            // Cleared after both success and error, so after a failed request the
                            // button works again.
                            isCreating = false
                        }
                    },
                    modifier = Modifier.align(Alignment.CenterEnd),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                ) {
                    // Shows the selection count, e.g. 完成(3) when three friends are checked.
                    Text(if (selectedMembers.isEmpty()) "完成" else "完成(${selectedMembers.size})", fontSize = 14.sp)
                }
            }
        }
        // Each edit is cut to its first 30 characters, so a pasted longer name keeps only its
        // start.
        OutlinedTextField(
            value = groupName,
            onValueChange = { groupName = it.take(30) },
            placeholder = { Text("群聊名称（选填）") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // The selected-members strip is composed only while at least one friend is checked.
        if (selectedMembers.isNotEmpty()) {
            SelectedMembersContent(selectedMembers)
        }
        when {
            // The branches are checked in order. The spinner wins while loading, so the empty
            // notice appears only after the fetch has finished with no contacts.
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            friends.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无好友", color = Color(0xFF999999), fontSize = 14.sp)
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize().background(Color.White)) {
                // Items are keyed by friend id, so each row stays tied to its friend when the list
                // changes.
                items(friends, key = { it.id }) { friend ->
                    val checked = selectedMembers.any { it.id == friend.id }
                    // Removes by id rather than by object, so the friend is unchecked even if the
                    // stored DTO is a different instance. The lambda returns Unit so the row click
                    // and the checkbox can share it.
                    val toggle = {
                        if (checked) selectedMembers.removeAll { it.id == friend.id } else selectedMembers.add(friend)
                        Unit
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { toggle() }.padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Checkbox(checked = checked, onCheckedChange = { toggle() })
                        Spacer(modifier = Modifier.width(8.dp))
                        NetworkAvatar(friend.avatar, friend.name, 40)
                        Spacer(modifier = Modifier.width(12.dp))
                        // Uses the remark when it is non-empty and falls back to the friend's name
                        // otherwise.
                        Text(friend.remark.ifEmpty { friend.name }, fontSize = 16.sp)
                    }
                    HorizontalDivider(color = Color(0xFFF0F0F0))
                }
            }
        }
    }
}

/** 头像：有地址时显示网络头像，否则以昵称生成默认头像。 */
@Composable
fun AvatarWithAutoSeed(
    url: String,
    size: Dp,
    description: String,
    nickname: String,
    customBackgroundColor: Color = Color.Unspecified
) {
    // Passes the dp value cut to an Int, e.g. 40.5.dp becomes 40, and passes nickname as the
    // avatar's name.
    NetworkAvatar(url, nickname, size.value.toInt())
}
