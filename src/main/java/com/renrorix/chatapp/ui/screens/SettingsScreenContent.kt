/*
 * Builds the settings screen: a white, raised top bar with a back button and title above a
 * scrolling list of setting rows, and sends each row's tap to an action. The class holds every
 * callback and three dialog state holders and is called as a composable to lay these out. Each row
 * gets a remembered click lambda that forwards to SettingsScreenItemClick, which picks the action
 * from the row title. The account-deletion row calls no callback; instead it writes the three
 * shared MutableState values directly.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.data.SettingItem

/**
 * 设置主页面内容区：顶部栏与设置项列表
 */
internal class SettingsScreenContent(
    private val onBack: () -> Unit,
    private val settings: List<SettingItem>,
    private val onProfileEdit: () -> Unit,
    private val onAccountSecurity: () -> Unit,
    private val onFriendPermissions: () -> Unit,
    private val onPrivacy: () -> Unit,
    private val onYouthMode: () -> Unit,
    private val onNotification: () -> Unit,
    private val onStorage: () -> Unit,
    private val onComplaint: () -> Unit,
    private val onAbout: () -> Unit,
    private val onLogout: () -> Unit,
    private val showDeleteDialogState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String>,
    private val showSuccessDialogState: MutableState<Boolean>
) {
    /**
     * The invoke operator lets a caller render an instance with instance() inside composition, so
     * the callbacks are bound once, at construction.
     */
    @Composable
    internal operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                SettingsScreenSurfaceContent(onBack = onBack)
            }
            // weight(1f) gives the list all the height left under the top bar, so the bar stays
            // put while only the list scrolls; the padding insets the rows inside that slot.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(16.dp)
            ) {
                // One row per SettingItem, in list order; an empty list leaves only the top bar.
                // The lambda is kept across recompositions and rebuilt only when the item or a
                // callback changes. The state holders are not keys, so a kept lambda goes on using
                // the holders it first captured.
                items(settings) { item ->
                    val onClick = remember(
                        item,
                        onProfileEdit,
                        onAccountSecurity,
                        onFriendPermissions,
                        onPrivacy,
                        onYouthMode,
                        onNotification,
                        onStorage,
                        onComplaint,
                        onAbout,
                        onLogout
                    ) {
                        { SettingsScreenItemClick(item, onProfileEdit, onAccountSecurity, onFriendPermissions, onPrivacy, onYouthMode, onNotification, onStorage, onComplaint, onAbout, onLogout, showDeleteDialogState, errorMessageState, showSuccessDialogState) }
                    }
                    SettingsItem(setting = item, onClick = onClick)
                }
            }
        }
    }
}

/** 设置页顶栏：返回 + 标题 */
@Composable
internal fun SettingsScreenSurfaceContent(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回")
        }
        Text(text = "设置", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Clicks are dispatched by exact title text, so these strings must match the titles in
 * mockSettings. A title with no branch here does nothing when clicked. Opening the delete dialog
 * clears any earlier error first.
 */
internal fun SettingsScreenItemClick(
    item: SettingItem,
    onProfileEdit: () -> Unit,
    onAccountSecurity: () -> Unit,
    onFriendPermissions: () -> Unit,
    onPrivacy: () -> Unit,
    onYouthMode: () -> Unit,
    onNotification: () -> Unit,
    onStorage: () -> Unit,
    onComplaint: () -> Unit,
    onAbout: () -> Unit,
    onLogout: () -> Unit,
    showDeleteDialogState: MutableState<Boolean>,
    errorMessageState: MutableState<String>,
    showSuccessDialogState: MutableState<Boolean>
) {
    // Titles are distinct literals, so at most one branch runs and their order does not matter.
    when (item.title) {
        "个人资料" -> onProfileEdit()
        "账号安全" -> onAccountSecurity()
        "朋友权限" -> onFriendPermissions()
        "隐私设置" -> onPrivacy()
        "青少年模式" -> onYouthMode()
        "新消息通知" -> onNotification()
        "存储空间" -> onStorage()
        "关于我们" -> onAbout()
        "注销账号" -> {
            // Example: after an earlier deletion attempt left an error text and a true success
            // flag, clicking this row sets the text to "", the success flag to false, and then the
            // dialog flag to true.
            errorMessageState.value = ""
            // Resetting the success flag keeps a success dialog from an earlier run from showing
            // together with the new delete dialog.
            showSuccessDialogState.value = false
            showDeleteDialogState.value = true
        }
        "退出登录" -> onLogout()
        "投诉举报" -> onComplaint()
    }
}
