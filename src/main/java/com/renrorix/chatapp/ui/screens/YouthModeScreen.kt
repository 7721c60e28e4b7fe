/*
 * Shows youth mode status and a button that opens a password dialog for turning the mode on or
 * off. The status is read once from SessionManager.youthMode into isEnabled. The button sets
 * isEnabling to the opposite of isEnabled, clears the input and error, and shows the dialog. The
 * dialog body comes from YouthPasswordDialogContent, which gets the five MutableState holders
 * themselves, so it can read and change them.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.renrorix.chatapp.network.SessionManager

/** 青少年模式：开启时设置4位独立密码，关闭时验证该密码；开启后不能开通会员 */
@Composable
fun YouthModeScreen(onBackClick: () -> Unit) {
    // Remembered, so the status is read from SessionManager only when the screen enters
    // composition; afterwards the page shows isEnabled, not SessionManager.
    val isEnabled = remember { mutableStateOf(SessionManager.youthMode) }
    // isEnabling says which way the open dialog goes: true when the mode is off and is being
    // turned on, false when it is on.
    val isEnabling = remember { mutableStateOf(false) }
    val passwordInput = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf("") }
    val showPasswordDialog = remember { mutableStateOf(false) }

    SettingsPage("青少年模式", onBackClick) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(16.dp))
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(Color(0xFF07C160), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Shield, contentDescription = null, tint = Color.White, modifier = Modifier.size(40.dp))
            }
            Spacer(Modifier.height(12.dp))
            // The status text follows isEnabled, so it changes whenever that state does.
            Text(
                text = if (isEnabled.value) "青少年模式已开启" else "青少年模式未开启",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("开启后：", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text("· 无法开通会员或进行任何付费操作", color = Color(0xFF666666), fontSize = 13.sp, lineHeight = 20.sp)
                    Text("· 每日使用时长不超过40分钟，22:00至次日6:00无法使用", color = Color(0xFF666666), fontSize = 13.sp, lineHeight = 20.sp)
                    Text("· 关闭时需要输入开启时设置的4位密码", color = Color(0xFF666666), fontSize = 13.sp, lineHeight = 20.sp)
                }
            }
            Spacer(Modifier.height(32.dp))
            // Input and error are reset on each press, so a dialog never opens with text left from
            // an earlier attempt.
            Button(
                onClick = {
                    isEnabling.value = !isEnabled.value
                    passwordInput.value = ""
                    passwordError.value = ""
                    showPasswordDialog.value = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (isEnabled.value) Color(0xFFFF5252) else Color(0xFF07C160))
            ) {
                Text(if (isEnabled.value) "关闭青少年模式" else "开启青少年模式", color = Color.White, fontSize = 16.sp)
            }
        }
    }

    if (showPasswordDialog.value) {
        // Dismissing also clears input and error, so a password typed before closing is not kept
        // in state.
        Dialog(onDismissRequest = {
            showPasswordDialog.value = false
            passwordInput.value = ""
            passwordError.value = ""
        }) {
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                // YouthPasswordDialogContent's result is called at once with the trailing (),
                // inside the rounded white Surface.
                YouthPasswordDialogContent(isEnabling, passwordInput, passwordError, showPasswordDialog, isEnabled)()
            }
        }
    }
}
