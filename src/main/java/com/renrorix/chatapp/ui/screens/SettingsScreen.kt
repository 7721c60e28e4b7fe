/*
 * Builds the settings page and its account-deletion flow in Jetpack Compose. SettingsScreen keeps
 * the flow's state in remembered holders and always draws the settings page through
 * SettingsScreenContent. After that page it conditionally emits up to three overlays: the password
 * page from DeleteAccountDialog, a success dialog, and a list of groups the user owns. The
 * password page and the owned-groups list swap by flipping two flags. Confirming deletion launches
 * deleteAccountAction in the screen's coroutine scope and passes it the loading, dialog, success
 * and error holders. SettingsItem renders one row and uses getSettingIconRes to pick its icon from
 * the row title.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.SettingItem
import com.renrorix.chatapp.data.local.entity.LocalGroupChat
import com.renrorix.chatapp.data.mockSettings
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.dto.GroupConversationDTO
import kotlinx.coroutines.launch

/**
 * Entry composable for the settings page. Navigation is left to the callbacks. The deletion flow
 * is driven by the remembered flags below, which decide which overlays appear after the main
 * Surface.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onProfileEdit: () -> Unit,
    onAccountSecurity: () -> Unit,
    onFriendPermissions: () -> Unit,
    onPrivacy: () -> Unit,
    onYouthMode: () -> Unit = {},
    onChatSettings: () -> Unit = {},
    onNotification: () -> Unit,
    onStorage: () -> Unit,
    onAbout: () -> Unit,
    onGroupTransfer: () -> Unit = {},
    onAccountDeleted: (String) -> Unit = {},
    onLogout: () -> Unit = {},
    onOwnedGroupClick: (String) -> Unit = {},
    onComplaint: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Flags 0 request only the basic package info. versionName is nullable, so a missing name
    // shows as 1.0.0 in the about row.
    val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
    // The scope is tied to this composable. Any coroutine launched here, including a pending
    // deletion or group load, is cancelled when SettingsScreen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // 对话框状态
    // The states are kept as holders too, so deleteAccountAction, loadOwnedGroups and
    // SettingsScreenContent can write them.
    val showDeleteDialogState = remember { mutableStateOf(false) }
    var showDeleteDialog by showDeleteDialogState
    val deleteLoadingState = remember { mutableStateOf(false) }
    var deleteLoading by deleteLoadingState
    val showSuccessDialogState = remember { mutableStateOf(false) }
    var showSuccessDialog by showSuccessDialogState
    val errorMessageState = remember { mutableStateOf("") }
    var errorMessage by errorMessageState
    val showOwnedGroupsSheetState = remember { mutableStateOf(false) }
    var showOwnedGroupsSheet by showOwnedGroupsSheetState
    val ownedGroupsState = remember { mutableStateOf<List<GroupConversationDTO>>(emptyList()) }
    val ownedGroups by ownedGroupsState
    val localGroupMapState = remember { mutableStateOf<Map<String, LocalGroupChat>>(emptyMap()) }
    val localGroupMap by localGroupMapState
    val ownedGroupsLoadingState = remember { mutableStateOf(false) }
    var ownedGroupsLoading by ownedGroupsLoadingState
    // Filled when the user confirms and kept after the request finishes, so the success dialog can
    // hand the same id to onAccountDeleted.
    var deleteUserId by remember { mutableStateOf("") }

    // Keyed on versionName, so the list is rebuilt only when the version changes. Only the row
    // titled 关于我们 gets a new subtitle; for example, versionName 2.4.0 gives 版本 2.4.0. Every other
    // item passes through unchanged.
    val settings = remember(versionName) {
        mockSettings.map {
            when (it.title) {
                "关于我们" -> it.copy(subtitle = "版本 $versionName")
                else -> it
            }
        }
    }

    // The overlays below are emitted as siblings of this Surface, so how they stack on screen
    // depends on the layout the caller places SettingsScreen in.
    Surface(
        modifier = modifier
            .fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        // SettingsScreenContent receives the callbacks and three of the holders
        // (showDeleteDialogState, errorMessageState and showSuccessDialogState). The value it
        // returns is invoked at once to emit the page.
        SettingsScreenContent(
            onBack, settings, onProfileEdit, onAccountSecurity, onFriendPermissions, onPrivacy, onYouthMode,
            onNotification, onStorage, onComplaint, onAbout, onLogout,
            showDeleteDialogState, errorMessageState, showSuccessDialogState
        )()
    }

    // 注销账号
    if (showDeleteDialog) {
        // Shown while showDeleteDialog is true. The loading flag and error text come from this
        // screen's state, so the page reflects deleteAccountAction's progress.
        DeleteAccountDialog(
            deleteLoading = deleteLoading,
            errorMessage = errorMessage,
            onDismiss = {
                if (!deleteLoading) {
                    // Dismissal is ignored while a request runs, so the page cannot close under an
                    // in-flight deletion. Closing also clears the previous error, so a reopened
                    // page starts without it.
                    showDeleteDialog = false
                    errorMessage = ""
                }
            },
            onViewOwnedGroups = {
                showDeleteDialog = false
                showOwnedGroupsSheet = true
                ownedGroupsLoading = true
                coroutineScope.launch {
                    // ownedGroupsLoading is set true before this launch, so the list shows its
                    // spinner on the first frame. Hiding the delete page removes it from
                    // composition, so the typed password is lost and coming back shows an empty
                    // field.
                    loadOwnedGroups(context, localGroupMapState, ownedGroupsState, ownedGroupsLoadingState)
                }
            },
            onConfirm = { pwd ->
                if (!deleteLoading) {
                    // The deleteLoading check, together with setting it true here, stops a second
                    // tap from starting a second request before recomposition disables the button.
                    deleteLoading = true
                    errorMessage = ""
                    // Read before the request starts; it becomes an empty string when
                    // SessionManager returns null. The value is only used later by the success
                    // dialog.
                    deleteUserId = SessionManager.getUserId() ?: ""
                    coroutineScope.launch {
                        // No return value is used here. The screen reacts only through the
                        // loading, dialog, success and error holders passed in.
                        deleteAccountAction(pwd, deleteLoadingState, showDeleteDialogState, showSuccessDialogState, errorMessageState)
                    }
                }
            }
        )
    }

    // 注销成功提示
    if (showSuccessDialog) {
        // onDismissRequest does nothing, so back presses and outside taps cannot close the dialog.
        // The confirm button is the only way out, and it passes the id captured at confirm time to
        // onAccountDeleted.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    showSuccessDialog = false
                    onAccountDeleted(deleteUserId)
                }) {
                    Text("确定")
                }
            },
            title = {
                Text(text = "注销成功", fontWeight = FontWeight.Bold)
            },
            text = {
                Text(text = "您的账号已注销")
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = Color.White
        )
    }

    // 群主转让列表
    if (showOwnedGroupsSheet) {
        // Full-screen list of owned groups. Its back arrow reverses the switch made in
        // onViewOwnedGroups and reopens the delete page.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F5F5))
        ) {
            Surface(
                color = Color.White,
                tonalElevation = 2.dp
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = {
                        showOwnedGroupsSheet = false
                        showDeleteDialog = true
                    }) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                    Text(text = "转让群主", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(
                text = "点击群聊进入管理页面，转让群主或解散群聊",
                color = Color(0xFF888888),
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
            )
            // Three states are checked in order: a spinner while loading, a message when the
            // loaded list is empty, otherwise the list. The empty message therefore never shows
            // during a load.
            if (ownedGroupsLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
            } else if (ownedGroups.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无需转让的群聊", color = Color(0xFF888888), fontSize = 14.sp)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A GroupListItem is built each time this LazyColumn content lambda runs, from
                    // the current list plus the local-group map, sheet and dialog holders. Each
                    // index from 0 until ownedGroups.size is drawn by calling Content with row as
                    // the receiver.
                    val row = GroupListItem(ownedGroups, localGroupMapState, onOwnedGroupClick, showOwnedGroupsSheetState, showDeleteDialogState)
                    items(ownedGroups.size) { index -> with(row) { Content(index) } }
                }
            }
        }
    }
}

/**
 * Full-screen, scrollable confirmation page for account deletion. It owns only the typed password;
 * the loading flag and error text come from the caller. The back button, cancel, group link, field
 * and confirm button are all disabled while deleteLoading is true.
 */
@Composable
private fun DeleteAccountDialog(
    deleteLoading: Boolean,
    errorMessage: String,
    onDismiss: () -> Unit,
    onViewOwnedGroups: () -> Unit,
    onConfirm: (password: String) -> Unit
) {
    // Held here rather than in the caller. It survives recomposition but starts empty each time
    // the page is shown again.
    var password by remember { mutableStateOf("") }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.White
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDismiss, enabled = !deleteLoading) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                    Text(text = "注销账号", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(96.dp)
                        .background(
                            Brush.verticalGradient(
                                listOf(Color(0xFFFFF5F5), Color.White)
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .background(
                                Brush.linearGradient(listOf(Color(0xFFFF6E6E), Color(0xFFFF1744))),
                                CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = Color.White
                        )
                    }
                }
                Text(
                    text = "注销账号",
                    color = Color(0xFF1A1A1A),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFFFFEBEE)
                ) {
                    Text(
                        text = "此操作不可恢复",
                        color = Color(0xFFFF1744),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                    )
                }
                Spacer(Modifier.height(18.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFFFF8E1)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = "如您是群主，请先转让群主或解散群聊",
                            color = Color(0xFF333333),
                            fontSize = 13.sp
                        )
                        // Sends the user to the caller's owned-groups list. It is disabled during
                        // a request so the page is not swapped out mid-deletion.
                        TextButton(onClick = onViewOwnedGroups, enabled = !deleteLoading) {
                            Text("查看我的群聊")
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(3.dp, 12.dp)
                            .background(Color(0xFFFF1744), RoundedCornerShape(2.dp))
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "注销后，以下内容将被永久删除",
                        color = Color(0xFF333333),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(Modifier.height(10.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFF7F8FA)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(text = "• 个人资料与账号信息", color = Color(0xFF666666), fontSize = 13.sp)
                        Text(text = "• 好友关系与聊天记录", color = Color(0xFF666666), fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "请输入登录密码以验证身份",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF333333),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(8.dp))
                // Disabled during a request so the submitted password cannot be edited while the
                // call runs. The dots come from PasswordVisualTransformation; the state itself
                // holds plain text.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !deleteLoading,
                    label = { Text("登录密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.Black,
                        unfocusedTextColor = Color.Black
                    )
                )
                // The spacer and error box appear only for a non-empty message. The caller clears
                // the message on dismiss and on each new confirm.
                if (errorMessage.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFFFFEBEE)
                    ) {
                        Text(text = errorMessage, color = Color.Red)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    enabled = !deleteLoading,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF666666))
                ) {
                    Text("取消")
                }
                // Blank input, such as only spaces, is ignored with no message. A non-blank
                // password is passed exactly as typed, without trimming.
                Button(
                    onClick = { if (password.isNotBlank()) onConfirm(password) },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    enabled = !deleteLoading,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF1744),
                        disabledContainerColor = Color(0xFFFFCDD2)
                    )
                ) {
                    // While loading, the button is disabled, so it shows disabledContainerColor
                    // with this spinner in place of the label.
                    if (deleteLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                    } else {
                        Text("确认注销")
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Draws one settings row as a white card: an icon chosen from the title, the title with an
 * optional subtitle, and on the right either a switch or an arrow.
 */
@Composable
fun SettingsItem(
    setting: SettingItem,
    onClick: () -> Unit = {}
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = true) {
                // Tapping a switch row only shows the ripple. Only rows without a switch call
                // onClick.
                if (!setting.hasSwitch) {
                    onClick()
                }
            },
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        )
    ) {
        Row(
            modifier = Modifier
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tint Unspecified keeps the drawable's own colours instead of recolouring it.
            Icon(
                painter = painterResource(id = getSettingIconRes(setting.title)),
                contentDescription = setting.title,
                modifier = Modifier.size(28.dp),
                tint = Color.Unspecified
            )

            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = setting.title,
                    fontSize = 16.sp
                )
                // An empty subtitle skips the second line entirely, so rows without one are
                // shorter.
                if (setting.subtitle.isNotEmpty()) {
                    Text(
                        text = setting.subtitle,
                        color = Color(0xFF999999),
                        fontSize = 12.sp
                    )
                }
            }

            // The switch takes precedence. A row with both flags shows only the switch, and
            // hasArrow is checked only when hasSwitch is false.
            if (setting.hasSwitch) {
                // The switch state lives inside this row and is initialised from isSwitchOn only
                // on first composition. Toggling changes just this local value; no callback
                // receives it.
                var checked by remember { mutableStateOf(setting.isSwitchOn) }
                Switch(
                    checked = checked,
                    onCheckedChange = { checked = it }
                )
            } else if (setting.hasArrow) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_arrow_right),
                    contentDescription = "箭头",
                    tint = Color(0xFF999999)
                )
            }
        }
    }
}

/**
 * Maps an exact row title to its icon. Any other title, including one with extra spaces, falls
 * back to ic_general. 青少年模式 reuses the ic_security icon of 账号安全.
 */
fun getSettingIconRes(title: String): Int {
    return when (title) {
        "新消息通知" -> R.drawable.ic_notification
        "个人资料" -> R.drawable.ic_setting_profile
        "关于我们" -> R.drawable.ic_about
        "存储空间" -> R.drawable.ic_storage
        "投诉举报" -> R.drawable.ic_complaint
        "朋友权限" -> R.drawable.ic_friend_permission
        "注销账号" -> R.drawable.ic_delete_account
        "账号安全" -> R.drawable.ic_security
        "退出登录" -> R.drawable.ic_logout
        "隐私设置" -> R.drawable.ic_privacy
        "青少年模式" -> R.drawable.ic_security
        else -> R.drawable.ic_general
    }
}
