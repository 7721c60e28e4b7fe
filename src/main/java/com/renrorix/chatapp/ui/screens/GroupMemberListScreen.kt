/*
 * Lists a group's members, and lets other screens reuse the same UI as a member picker.
 * GroupMemberListScreen sets GroupMemberPicker up as a plain list. Other callers pass a confirm
 * label, a selectable predicate and a suspend onPicked. Inside onPicked they can use applyToPicked
 * to run a repository action for each member and collect the ids that succeeded. The picker loads
 * contact remarks and the group detail once per groupId and sorts members by role. It keeps the
 * selected ids in a state list, and that list drives the checkboxes, the button label and the
 * final picked list.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.GroupMember
import com.renrorix.chatapp.data.GroupRole
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.ui.components.CircularCheckBox
import kotlinx.coroutines.launch

/**
 * 群成员列表：群主、管理员在前，点击成员打开其资料页。
 */
@Composable
fun GroupMemberListScreen(
    groupId: String,
    onBack: () -> Unit,
    onMemberClick: (String) -> Unit
) {
    // A null confirm label puts the picker in list mode. In that mode selectable and onPicked are
    // never called, and a tap sends the member's user id to onMemberClick.
    GroupMemberPicker(
        groupId = groupId,
        title = "群成员",
        confirmLabel = null,
        multiSelect = false,
        selectable = { _, _ -> true },
        onBack = onBack,
        onRowClick = { member -> onMemberClick(member.user.id) },
        onPicked = {}
    )
}

/**
 * 成员列表与选择页的共用界面：加载群成员（名字优先显示好友备注）。
 * confirmLabel 为 null 时只是列表，点击行回调 onRowClick；否则可勾选 selectable 的成员，
 * 点击右上角按钮后在协程中执行 onPicked(已选成员)；selectable 的第二个参数是全部成员。
 */
@Composable
internal fun GroupMemberPicker(
    groupId: String,
    title: String,
    confirmLabel: String?,
    multiSelect: Boolean,
    selectable: (GroupMember, List<GroupMember>) -> Boolean,
    onBack: () -> Unit,
    onRowClick: (GroupMember) -> Unit = {},
    onPicked: suspend (List<GroupMember>) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var members by remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    var remarks by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var isLoading by remember { mutableStateOf(true) }
    var isSubmitting by remember { mutableStateOf(false) }
    // Holds user ids, not members. The confirm handler maps them back to members through the
    // members list.
    val selected = remember { mutableStateListOf<String>() }

    // Keyed on groupId, so a new group reloads both remarks and members. Contacts load first. If
    // the contact call fails it is ignored, and names fall back to member.user.name.
    LaunchedEffect(groupId) {
        (UserRepository.listContacts() as? Result.Success)?.data?.let { list ->
            remarks = list.filter { it.remark.isNotEmpty() }.associate { it.id to it.remark }
        }
        // Sorts by the ordinal of GroupRole, so roles declared earlier in the enum come first.
        // sortedBy is stable, so members with the same role keep the server's order.
        when (val result = UserRepository.getGroupDetail(groupId)) {
            is Result.Success -> members = result.data.toGroupMembers().sortedBy { it.role.ordinal }
            is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
        // Cleared after both success and error, so a failed load ends on an empty list instead of
        // a spinner.
        isLoading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFEDEDED))) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp).clickable { onBack() }.align(Alignment.CenterStart),
                    tint = Color.Unspecified
                )
                // In list mode the title includes the member count, for example 群成员(12). In picker
                // mode only the title is shown.
                Text(
                    if (confirmLabel == null) "$title(${members.size})" else title,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.Center).padding(vertical = 10.dp)
                )
                if (confirmLabel != null) {
                    // The button is enabled only when at least one member is selected and no
                    // submission is running. isSubmitting is set before the coroutine starts, so a
                    // second tap during onPicked finds the button disabled.
                    TextButton(
                        enabled = selected.isNotEmpty() && !isSubmitting,
                        onClick = {
                            isSubmitting = true
                            scope.launch {
                                // The picked list follows the order of members, not the order of
                                // taps.
                                onPicked(members.filter { it.user.id in selected })
                                isSubmitting = false
                            }
                        },
                        modifier = Modifier.align(Alignment.CenterEnd)
                    ) {
                        // Only multi-select shows a count; for example, three selections with
                        // label 移除 show 移除(3). Single-select keeps the bare label.
                        Text(
                            if (multiSelect && selected.isNotEmpty()) "$confirmLabel(${selected.size})" else confirmLabel,
                            color = if (selected.isNotEmpty()) Color(0xFF07C160) else Color(0xFF999999)
                        )
                    }
                }
            }
        }
        when {
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // In picker mode, if no member passes selectable, a message replaces the list.
            // selectable receives the full list so it can judge each member against the others.
            confirmLabel != null && members.none { selectable(it, members) } -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("没有可选择的成员", color = Color(0xFF999999), fontSize = 14.sp)
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize().background(Color.White)) {
                // List mode shows every member. Picker mode shows only selectable members. Rows
                // are keyed by user id.
                items(members.filter { confirmLabel == null || selectable(it, members) }, key = { it.user.id }) { member ->
                    val id = member.user.id
                    // A non-empty friend remark takes the place of the member's own name. The
                    // avatar is still seeded from the real nickname.
                    val name = remarks[id] ?: member.user.name
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // In list mode a tap forwards the member. In picker mode it
                                // toggles the id. Single-select clears the selection first, so
                                // picking B after A leaves only B.
                                if (confirmLabel == null) {
                                    onRowClick(member)
                                } else if (id in selected) {
                                    selected.remove(id)
                                } else {
                                    if (!multiSelect) selected.clear()
                                    selected.add(id)
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (confirmLabel != null) {
                            CircularCheckBox(id in selected)
                            Spacer(Modifier.width(12.dp))
                        }
                        AvatarWithAutoSeed(url = member.user.avatar, size = 40.dp, description = name, nickname = member.user.name)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            name,
                            fontSize = 16.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        // Only the owner and admins get a badge. Other roles show nothing.
                        when (member.role) {
                            GroupRole.OWNER -> Text("群主", fontSize = 12.sp, color = Color(0xFFFF9500))
                            GroupRole.ADMIN -> Text("管理员", fontSize = 12.sp, color = Color(0xFF07C160))
                            else -> {}
                        }
                    }
                    HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 0.5.dp)
                }
            }
        }
    }
}

/**
 * 对选中的成员逐个执行 [action]：失败的提示服务器原因，返回成功的成员 id。
 */
internal suspend fun applyToPicked(
    context: android.content.Context,
    picked: List<GroupMember>,
    action: suspend (String) -> com.renrorix.chatapp.network.Result<*>
): List<String> = picked.mapNotNull { m ->
    when (val result = action(m.user.id)) {
        is com.renrorix.chatapp.network.Result.Success -> m.user.id
        is com.renrorix.chatapp.network.Result.Error -> {
            // Actions run one after another in list order. A failure shows the server message, and
            // mapNotNull drops that id. For example, with three picks where the second fails, the
            // result is the first and third ids.
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            null
        }
    }
}
