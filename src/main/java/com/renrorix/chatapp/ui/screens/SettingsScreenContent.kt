package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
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
     * The operator lets callers invoke an instance like a composable function, with all inputs
     * fixed by the constructor.
     */
    @Composable
    internal operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The shadow separates the fixed top bar from the scrolling list below it.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                SettingsScreenSurfaceContent(onBack = onBack)
            }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(16.dp)
            ) {
                // Each item's click lambda is remembered and rebuilt only when the item or a
                // callback changes. The dialog states are not keys because they are captured as
                // state holders, not values.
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
                    SettingsItem(settingItem = item, onClick = onClick)
                }
            }
        }
    }
}
