/*
 * Shows the system notification permission and three in-app switches, each seeded from
 * SessionManager the first time the screen is composed. Toggling a switch calls saveSetting with
 * the screen's scope, that switch's state, a server key and a setter that writes the value back to
 * SessionManager. A lifecycle observer checks the permission again on each resume, so the row
 * updates after returning from system settings.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renrorix.chatapp.App
import com.renrorix.chatapp.network.SessionManager

/**
 * 新消息通知：开关写入 SessionManager（NotificationHelper 据此决定是否弹通知、是否响铃、是否显示详情），
 * 同时保存到服务端
 */
@Composable
fun NotificationSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read only once while the screen stays composed. A change to SessionManager made elsewhere
    // shows only when the screen is composed again.
    val notificationEnabled = remember { mutableStateOf(SessionManager.notificationEnabled) }
    val soundEnabled = remember { mutableStateOf(SessionManager.soundEnabled) }
    val showDetail = remember { mutableStateOf(SessionManager.showDetail) }
    // Null when the application context is not App. In that case the permission reads as enabled
    // and tapping the permission row does nothing.
    val app = context.applicationContext as? App
    // The Boolean result decides whether the row reads as enabled or shows the red prompt to open
    // settings.
    val systemEnabled = remember { mutableStateOf(app?.checkAndRequestNotificationPermission() ?: true) }

    // 从系统设置返回时刷新系统通知权限状态
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner disposes the old observer before registering again.
    // onDispose removes the observer when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Runs on every ON_RESUME event, not only the first one.
                systemEnabled.value = app?.checkAndRequestNotificationPermission() ?: true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    SettingsPage("新消息通知", onBack) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { app?.openNotificationSettings() }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("系统通知权限", fontSize = 16.sp)
                    Text("在系统设置中管理本应用的通知", color = Color(0xFF999999), fontSize = 12.sp)
                }
                // When permission is off, the red text points the user to the tap that opens
                // system settings.
                Text(
                    if (systemEnabled.value) "已开启" else "未开启，去设置",
                    color = if (systemEnabled.value) Color(0xFF999999) else Color(0xFFFF5252),
                    fontSize = 14.sp
                )
            }
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // it is the new switch value. The trailing lambda is the only place that writes it to
            // SessionManager.
            SettingSwitchRow("接收新消息通知", "关闭后收到新消息时不再弹出通知", notificationEnabled.value) {
                saveSetting(scope, context, notificationEnabled, "notification_enabled", it) { v -> SessionManager.notificationEnabled = v }
            }
            // 总开关关闭时，声音和详情开关不起作用
            SettingSwitchRow("声音", "新消息通知时播放提示音", soundEnabled.value, enabled = notificationEnabled.value) {
                // While the master switch is off, this row is disabled, but its stored value is
                // kept.
                saveSetting(scope, context, soundEnabled, "sound_enabled", it) { v -> SessionManager.soundEnabled = v }
            }
            SettingSwitchRow("通知显示消息详情", "关闭后通知只显示「您收到一条新消息」", showDetail.value, enabled = notificationEnabled.value) {
                saveSetting(scope, context, showDetail, "show_detail", it) { v -> SessionManager.showDetail = v }
            }
        }
    }
}
