/*
 * Builds the group info page from a set of remembered state holders that a LaunchedEffect fills
 * through observeGroupDetail. Until detailLoaded is set, the body shows only a spinner. After
 * that, non-members see the name, the count and a join button. Members see the member grid, the
 * name, notice and remark rows, the pin and mute switches, the clear and complaint rows, and a
 * leave or dissolve action chosen by isOwner. Clear, leave and dissolve all go through one confirm
 * dialog, whose title, message and action are written into shared state before it opens.
 * loadGroupDetail maps a server group detail onto these holders, toGroupMembers assigns each
 * member's role, and MemberGrid lays members out five per row.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.GroupMember
import com.renrorix.chatapp.data.GroupRole
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.GroupDetailDTO
import kotlinx.coroutines.launch

/**
 * 群聊信息页：群成员、群名称、群公告、我的群备注，置顶 / 免打扰 / 清空聊天记录，
 * 群管理入口（群主和管理员），投诉，退出或解散群聊；非成员只显示加入按钮。
 */
@Composable
fun GroupChatDetailScreen(
    groupId: String,
    currentUserId: String,
    onBackClick: () -> Unit,
    onMemberClick: (String) -> Unit,
    onAddMember: (User) -> Unit,
    onRemoveMember: (String) -> Unit,
    onShowAllMembersClick: () -> Unit,
    onEditTitleClick: (String) -> Unit,
    onEditNoticeClick: (String) -> Unit,
    onAddBtnClick: (String, List<String>) -> Unit,
    onRemoveBtnClick: () -> Unit,
    onTransferOwnerClick: () -> Unit,
    onGroupManageClick: (Boolean, Boolean) -> Unit,
    onEditRemarkClick: () -> Unit,
    onMuteToggle: (Boolean) -> Unit,
    onEditNoticeNavClick: () -> Unit,
    onComplaintClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // join, pin, mute, rename or leave request still running stops with it.
    val scope = rememberCoroutineScope()
    // Remembered so getInstance is looked up once per composition entry; the instance is only
    // handed to the dissolve and leave helpers.
    val localRepo = remember { LocalMessageRepository.getInstance(context) }

    // These are MutableState holders rather than plain values, so the loader helpers can write
    // results back and cause recomposition; loadGroupDetail shows which response field lands in
    // each one.
    val groupName = remember { mutableStateOf("") }
    val announcement = remember { mutableStateOf("") }
    // memberCount comes from the response's member_count and is kept apart from members, the
    // parsed list, so the two can differ.
    val memberCount = remember { mutableStateOf(0) }
    val isPinned = remember { mutableStateOf(false) }
    val isMuted = remember { mutableStateOf(false) }
    val groupRemark = remember { mutableStateOf("") }
    val members = remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    val isMember = remember { mutableStateOf(false) }
    val isOwner = remember { mutableStateOf(false) }
    val isAdmin = remember { mutableStateOf(false) }
    val currentGroup = remember { mutableStateOf<GroupChat?>(null) }
    val isVerifyJoin = remember { mutableStateOf(false) }
    // Gates the whole body, so the join view cannot appear before the first load finishes.
    val detailLoaded = remember { mutableStateOf(false) }
    // Maps a contact's user id to my remark for them; MemberGrid shows the remark in place of the
    // user name.
    val friendRemarks = remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // 改群名弹窗
    val showNameEdit = remember { mutableStateOf(false) }
    // newName is the dialog's editable copy, so Cancel discards edits without touching groupName.
    val newName = remember { mutableStateOf("") }
    // 二次确认弹窗（清空、退出、解散共用）
    val confirmTitle = remember { mutableStateOf("") }
    val confirmMessage = remember { mutableStateOf("") }
    // The three confirm fields above are read only while this flag is true.
    val showConfirmDialog = remember { mutableStateOf(false) }
    // Holds the action to run on confirm, starting as a no-op; each showConfirm call replaces it
    // with a new lambda.
    val confirmAction = remember { mutableStateOf<() -> Unit>({}) }

    // 每次进入（包括从子页面返回）都重新加载群详情
    LaunchedEffect(groupId) {
        // Keyed on groupId, so a new groupId cancels the running call and starts it again with the
        // same holders.
        observeGroupDetail(
            groupId, context, groupName, announcement, memberCount, isPinned, isMuted, groupRemark, members,
            currentUserId, isMember, isOwner, isAdmin, currentGroup, isVerifyJoin, detailLoaded, friendRemarks
        )
    }

    // Single entry point for the clear, leave and dissolve confirmations: title, message and
    // action are written before showConfirmDialog turns true, so the dialog opens with the current
    // request's values.
    val showConfirm: (String, String, () -> Unit) -> Unit = { title, message, action ->
        confirmTitle.value = title
        confirmMessage.value = message
        confirmAction.value = action
        showConfirmDialog.value = true
    }

    Column(modifier = modifier.fillMaxSize().background(Color(0xFFEDEDED))) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
            GroupChatDetailBackBar(onBackClick, groupRemark, groupName)
        }
        // While loading, only the back bar and a centred spinner are drawn; afterwards the body
        // scrolls vertically as one column.
        if (!detailLoaded.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // isMember is set from whether currentUserId appears in the loaded member list, not
            // from memberCount.
            if (!isMember.value) {
                // 非群成员：只显示群名、人数与加入按钮
                Column(
                    modifier = Modifier.fillMaxWidth().background(Color.White).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(groupName.value, fontSize = 18.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("共${memberCount.value}人", fontSize = 14.sp, color = Color(0xFF999999))
                    Spacer(Modifier.height(20.dp))
                    Button(
                        onClick = {
                            scope.launch {
                                // It receives the same holders as the initial load; if isMember
                                // becomes true, the member layout replaces this view on
                                // recomposition without any navigation.
                                joinGroupAndLoadDetail(
                                    groupId, context, groupName, announcement, memberCount, isPinned, isMuted,
                                    groupRemark, members, currentUserId, isMember, isOwner, isAdmin, currentGroup,
                                    isVerifyJoin, detailLoaded, friendRemarks
                                )
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                    ) { Text("加入群聊") }
                }
            } else {

            // 群成员宫格
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
                Column {
                    // GroupChatDetailColumnContent bundles the grid inputs and is invoked as a
                    // composable; members, isAdmin and friendRemarks are passed as state holders
                    // rather than as their current values.
                    with(
                        GroupChatDetailColumnContent(
                            onMemberClick, onAddBtnClick, groupId, onRemoveBtnClick, onShowAllMembersClick,
                            members, isAdmin, friendRemarks
                        )
                    ) { invoke() }
                }
            }
            Spacer(Modifier.height(8.dp))

            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
                Column {
                    GroupDetailRow("群聊名称", groupName.value) {
                        // Only admins open the rename dialog; other members get a toast instead.
                        if (isAdmin.value) {
                            // The dialog opens prefilled with the current name.
                            newName.value = groupName.value
                            showNameEdit.value = true
                        } else {
                            Toast.makeText(context, "只有群主或管理员可以修改群名称", Toast.LENGTH_SHORT).show()
                        }
                    }
                    HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 0.5.dp)
                    // 群公告所有成员可见，群主和管理员点击后编辑
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { if (isAdmin.value) onEditNoticeNavClick() }
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                    ) {
                        Text("群公告", fontSize = 16.sp)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            announcement.value.ifEmpty { "未设置" },
                            fontSize = 14.sp,
                            color = Color(0xFF999999),
                            maxLines = 5,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 0.5.dp)
                    // Any member can open remark editing; an empty remark is shown as a
                    // placeholder.
                    GroupDetailRow("备注", groupRemark.value.ifEmpty { "未设置" }) { onEditRemarkClick() }
                    if (isAdmin.value) {
                        HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 0.5.dp)
                        // Hands the owner flag and the current verify-join setting to the host
                        // callback.
                        GroupDetailRow("群管理", "") { onGroupManageClick(isOwner.value, isVerifyJoin.value) }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
                Column {
                    // The switch shows isPinned rather than keeping its own state, so a tap
                    // changes nothing on screen until isPinned itself is written; pinGroupAction
                    // receives that holder together with the target value.
                    GroupSwitchRow("置顶聊天", isPinned.value) { target ->
                        scope.launch {
                            pinGroupAction(groupId, target, context, {}, isPinned, groupName, memberCount, isMuted)
                        }
                    }
                    HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 0.5.dp)
                    GroupSwitchRow("消息免打扰", isMuted.value) { target ->
                        scope.launch {
                            // This call runs in sequence within this coroutine, so the check below
                            // reads isMuted after it returns.
                            setGroupMuteAction(groupId, target, context, isMuted, groupName, memberCount, isPinned)
                            // 只有服务器接受后才通知主机更新会话列表
                            if (isMuted.value == target) onMuteToggle(target)
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
                Column {
                    GroupDetailRow("清空聊天记录", "") {
                        // The clear runs only when the shared dialog's action fires; the lambda
                        // captures groupId and context for that later call.
                        showConfirm("清空聊天记录", "确定清空本群的聊天记录吗？") {
                            scope.launch { clearGroupMessages(context, groupId) }
                        }
                    }
                    HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 0.5.dp)
                    GroupDetailRow("投诉", "") { onComplaintClick() }
                }
            }
            Spacer(Modifier.height(8.dp))

            // 群主解散群聊，其他成员退出群聊
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The same row dissolves the group for the owner and leaves it for
                            // everyone else; both paths go through the confirm dialog and receive
                            // onBackClick.
                            if (isOwner.value) {
                                showConfirm("解散群聊", "解散后所有成员将被移出群聊，且无法恢复，确定解散吗？") {
                                    scope.launch { dissolveGroupChatAndLeave(groupId, localRepo, context, onBackClick) }
                                }
                            } else {
                                showConfirm("退出群聊", "退出后将不再接收此群聊消息，确定退出吗？") {
                                    scope.launch { deleteGroupChatAndLeave(groupId, localRepo, context, onBackClick) }
                                }
                            }
                        }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The label uses the same isOwner test as the click handler, so the text
                    // always matches the action.
                    Text(if (isOwner.value) "解散群聊" else "退出群聊", fontSize = 16.sp, color = Color(0xFFFF3B30))
                }
            }
            Spacer(Modifier.height(24.dp))
            }
        }
    }

    if (showNameEdit.value) {
        AlertDialog(
            onDismissRequest = { showNameEdit.value = false },
            title = { Text("修改群名称") },
            text = {
                OutlinedTextField(
                    value = newName.value,
                    onValueChange = { newName.value = it },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    if (newName.value.isBlank()) {
                        // isBlank rejects whitespace-only names as well as empty ones, and the
                        // dialog stays open.
                        Toast.makeText(context, "群名称不能为空", Toast.LENGTH_SHORT).show()
                    } else {
                        scope.launch {
                            // The dialog is not closed here; the helper receives showNameEdit
                            // along with newName, groupName and onEditTitleClick.
                            updateGroupNameAndCloseEdit(groupId, onEditTitleClick, context, newName, groupName, showNameEdit)
                        }
                    }
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showNameEdit.value = false }) { Text("取消") }
            }
        )
    }

    // Shared by all confirmations; GroupChatDetailConfirmDialogContent receives the same holders
    // that showConfirm wrote, including showConfirmDialog.
    if (showConfirmDialog.value) {
        Dialog(onDismissRequest = { showConfirmDialog.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                Column {
                    with(GroupChatDetailConfirmDialogContent(confirmTitle, confirmMessage, showConfirmDialog, confirmAction)) {
                        Content()
                    }
                }
            }
        }
    }
}

/** 一行设置项：左侧标题，右侧取值与箭头 */
@Composable
private fun GroupDetailRow(title: String, value: String, onClick: () -> Unit) {
    // SpaceBetween puts the title left and the value right. The value has a fixed width of 180dp,
    // is end-aligned and kept to one line, so long values end in an ellipsis and an empty value
    // still reserves that width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(title, fontSize = 16.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                value,
                fontSize = 14.sp,
                color = Color(0xFF999999),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 24.dp).width(180.dp),
                textAlign = androidx.compose.ui.text.style.TextAlign.End
            )
            Text(" >", fontSize = 14.sp, color = Color(0xFFCCCCCC))
        }
    }
}

/** 一行开关 */
@Composable
private fun GroupSwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Unlike GroupDetailRow, the row itself is not clickable; only the Switch reacts, and it
    // reports the requested value instead of flipping checked itself.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(title, fontSize = 16.sp)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * 成员宫格：每行 5 个，最多显示 15 个成员，后面是邀请（+）与移出（−，仅群主和管理员）。
 * 名字优先显示我给该好友的备注。
 */
@Composable
internal fun MemberGrid(
    members: List<GroupMember>,
    isAdmin: Boolean,
    onMemberClick: (String) -> Unit,
    onAddMemberClick: () -> Unit,
    onRemoveMemberClick: () -> Unit,
    friendRemarks: Map<String, String>
) {
    // Only the first 15 members become cells. After them comes the invite cell for everyone, and
    // the remove cell when isAdmin. For example, 12 members with isAdmin give 14 cells, drawn as
    // rows of 5, 5 and 4; 15 members without it give 16 cells, drawn as 5, 5, 5 and 1.
    val cells: List<@Composable () -> Unit> = members.take(15).map { member ->
        @Composable {
            // A missing remark falls back to the user name; loadGroupDetail drops empty remarks,
            // so an empty string never replaces a name.
            val name = friendRemarks[member.user.id] ?: member.user.name
            Column(
                modifier = Modifier.width(60.dp).clickable { onMemberClick(member.user.id) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // description uses the displayed name, possibly a remark, while nickname keeps the
                // account name.
                AvatarWithAutoSeed(url = member.user.avatar, size = 48.dp, description = name, nickname = member.user.name)
                Spacer(Modifier.height(4.dp))
                Text(
                    when (member.role) {
                        // The role tag follows the shown name; for example, remark "A" on the
                        // owner displays A(群主).
                        GroupRole.OWNER -> "$name(群主)"
                        GroupRole.ADMIN -> "$name(管理员)"
                        else -> name
                    },
                    fontSize = 11.sp,
                    color = Color(0xFF666666),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    } + listOfNotNull<@Composable () -> Unit>(
        { MemberGridButton("+", "邀请成员", onAddMemberClick) },
        if (isAdmin) ({ MemberGridButton("−", "移出成员", onRemoveMemberClick) }) else null
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // chunked(5) yields full rows of five and a shorter last row; Arrangement.Start keeps that
        // last row left-aligned at 60dp per cell.
        cells.chunked(5).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                row.forEach { cell -> cell() }
            }
        }
    }
}

@Composable
private fun MemberGridButton(symbol: String, description: String, onClick: () -> Unit) {
    Column(modifier = Modifier.width(60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Surface with onClick makes the whole 48dp square the tap target, the same size as the
        // member avatars; the caption below is not clickable.
        Surface(
            onClick = onClick,
            modifier = Modifier.size(48.dp),
            shape = RoundedCornerShape(6.dp),
            color = Color.White,
            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFDDDDDD))
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(symbol, fontSize = 24.sp, color = Color(0xFF999999))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(description, fontSize = 11.sp, color = Color(0xFF999999), maxLines = 1)
    }
}

/** 群详情中的成员及其角色（群主 / 管理员 / 成员） */
internal fun GroupDetailDTO.toGroupMembers(): List<GroupMember> = members.map { dto ->
    GroupMember(
        user = with(UserRepository) { dto.toDomain() },
        role = when (dto.id) {
            // owner_id is tested first, so an owner whose id also appears in admins is tagged
            // OWNER, not ADMIN.
            owner_id -> GroupRole.OWNER
            in admins -> GroupRole.ADMIN
            else -> GroupRole.MEMBER
        }
    )
}

/**
 * 加载群详情与我的好友备注，写入页面状态；isAdmin 对群主也为 true。
 */
internal suspend fun loadGroupDetail(
    groupId: String,
    context: Context,
    groupName: MutableState<String>,
    announcement: MutableState<String>,
    memberCount: MutableState<Int>,
    isPinned: MutableState<Boolean>,
    isMuted: MutableState<Boolean>,
    groupRemark: MutableState<String>,
    members: MutableState<List<GroupMember>>,
    currentUserId: String,
    isMember: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    isAdmin: MutableState<Boolean>,
    currentGroup: MutableState<GroupChat?>,
    isVerifyJoin: MutableState<Boolean>,
    detailLoaded: MutableState<Boolean>,
    friendRemarks: MutableState<Map<String, String>>
) {
    (UserRepository.listContacts() as? Result.Success)?.data?.let { list ->
        friendRemarks.value = list.filter { it.remark.isNotEmpty() }.associate { it.id to it.remark }
    }
    // Contacts are fetched before the detail. If that call fails, friendRemarks keeps its previous
    // map; if two contacts share an id, associate keeps the later remark.
    when (val result = UserRepository.getGroupDetail(groupId)) {
        is Result.Success -> {
            val d = result.data
            val memberList = d.toGroupMembers()
            groupName.value = d.name
            announcement.value = d.announcement
            memberCount.value = d.member_count
            isPinned.value = d.is_pinned
            isMuted.value = d.is_muted
            groupRemark.value = d.remark
            members.value = memberList
            // isMember is true only if some member id equals currentUserId; isOwner compares
            // owner_id, and isAdmin accepts either the owner or any id in admins.
            isMember.value = memberList.any { it.user.id == currentUserId }
            isOwner.value = d.owner_id == currentUserId
            isAdmin.value = d.owner_id == currentUserId || currentUserId in d.admins
            isVerifyJoin.value = d.is_verify_join
            // Bundles the same values into one GroupChat, taking its id from the groupId argument
            // rather than from the response.
            currentGroup.value = GroupChat(
                id = groupId, name = d.name, ownerId = d.owner_id, admins = d.admins, members = memberList,
                memberCount = d.member_count, announcement = d.announcement, remark = d.remark
            )
        }
        is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
    // Set after both branches, so the spinner goes away even after an error; the page then draws
    // from whatever the holders already held, and on a first load isMember is still false.
    detailLoaded.value = true
}
