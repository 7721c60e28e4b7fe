/*
 * Lets the user switch two privacy flags and opens the blacklist screen. Both flags start as true
 * and are replaced by the server's values once getSettings returns. Each switch writes only its
 * own key through saveSetting, which updates the screen first and puts the old value back if the
 * server returns an error. SettingsPage and SettingSwitchRow are shared page and row layouts.
 * saveSetting takes an optional onSaved callback so a caller can mirror the value elsewhere.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 隐私设置：在线状态、陌生人查看资料两个开关（保存在服务端），以及黑名单入口 */
@Composable
fun PrivacySettingsScreen(
    onBack: () -> Unit,
    onBlacklist: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both switches show as on until loading finishes. If getSettings fails they stay on, and a
    // toast reports the error.
    val showOnlineStatus = remember { mutableStateOf(true) }
    val allowStrangerView = remember { mutableStateOf(true) }

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        when (val r = UserRepository.getSettings()) {
            is Result.Success -> {
                // 缺省视为开启
                showOnlineStatus.value = r.data.show_online_status ?: true
                allowStrangerView.value = r.data.allow_stranger_view ?: true
            }
            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
    }

    SettingsPage("隐私设置", onBack) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // Each switch passes its own state and key string, so one saveSetting call changes one
            // field. The key must match the field name used by the server, as with the fields read
            // above.
            SettingSwitchRow("显示在线状态", "关闭后好友看不到你是否在线", showOnlineStatus.value) {
                saveSetting(scope, context, showOnlineStatus, "show_online_status", it)
            }
            SettingSwitchRow("允许陌生人查看资料", "关闭后非好友只能看到昵称和头像", allowStrangerView.value) {
                saveSetting(scope, context, allowStrangerView, "allow_stranger_view", it)
            }
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // The whole row, not just the arrow, opens the blacklist.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onBlacklist)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("黑名单", fontSize = 16.sp)
                    Text("已拉黑的用户无法给你发消息", color = Color(0xFF999999), fontSize = 12.sp)
                }
                Icon(
                    painter = painterResource(id = R.drawable.ic_arrow_right),
                    contentDescription = "箭头",
                    tint = Color(0xFF999999)
                )
            }
        }
    }
}

/** 先改界面，再写服务端；失败时把开关恢复原值 */
internal fun saveSetting(
    scope: CoroutineScope,
    context: android.content.Context,
    state: MutableState<Boolean>,
    key: String,
    checked: Boolean,
    onSaved: (Boolean) -> Unit = {}
) {
    // The previous value is captured before the change so that a failed write can restore it.
    val old = state.value
    // The switch flips and onSaved hears the new value at once, before the server answers.
    state.value = checked
    onSaved(checked)
    scope.launch {
        // Only the single changed key is sent, so the other setting is not rewritten.
        val r = UserRepository.updateSettings(mapOf(key to checked))
        // Only Result.Error reverts. For example, turning a true switch off shows false at once.
        // If the update fails, state and onSaved both go back to true and the message is toasted.
        // Success needs no further step.
        if (r is Result.Error) {
            state.value = old
            onSaved(old)
            Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
    }
}

/** 设置子页面：白色顶栏（返回 + 标题）和灰色内容区 */
@Composable
internal fun SettingsPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // This is a light gray page with a white, shadowed bar. content is placed in the column below
    // the bar, and no scrolling is added here.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                    Text(text = title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            content()
        }
    }
}

/** 带说明的开关行 */
@Composable
internal fun SettingSwitchRow(title: String, desc: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // When enabled is false the title turns light gray and the Switch ignores taps. An empty desc
    // drops the second line entirely.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, color = if (enabled) Color(0xFF1A1A1A) else Color(0xFFBBBBBB))
            if (desc.isNotEmpty()) {
                Text(desc, color = Color(0xFF999999), fontSize = 12.sp)
            }
        }
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = Color(0xFF07C160))
        )
    }
}
