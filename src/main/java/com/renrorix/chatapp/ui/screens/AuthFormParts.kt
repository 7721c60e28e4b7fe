/*
 * Holds small shared widgets for the auth forms: a title bar with a back icon, a single-line text
 * field, an SMS-code button with a countdown, and an error dialog. The SMS button reads and writes
 * a countdown MutableState owned by its caller, so the caller starts the countdown by setting it
 * to a positive number.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.clickable
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.renrorix.chatapp.R
import kotlinx.coroutines.delay

/** 注册、找回密码共用：带返回图标的标题栏 */
@Composable
internal fun AuthTitleBar(title: String, onBack: () -> Unit) {
    // The icon is aligned to the start and the title to the center of the same Box, so the title
    // stays centered whatever the icon's width.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "返回",
            modifier = Modifier.size(24.dp).clickable { onBack() }.align(Alignment.CenterStart),
            tint = Color.Unspecified
        )
        Text(text = title, modifier = Modifier.align(Alignment.Center), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** 单行输入框 */
@Composable
internal fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: androidx.compose.ui.text.input.VisualTransformation = androidx.compose.ui.text.input.VisualTransformation.None
) {
    // Fills the width, stays on one line, and uses the given keyboard type; password fields pass a
    // masking visualTransformation.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
    )
}

/** 获取验证码按钮：发送后倒计时 60 秒 */
@Composable
internal fun SmsCodeButton(countdown: MutableState<Int>, onSend: () -> Unit) {
    // Keyed on the value, so each decrement restarts the effect, which waits one second and
    // decrements again. Starting at 60, it reaches 0 after about 60 seconds and then stops.
    // Leaving composition cancels the pending delay.
    LaunchedEffect(countdown.value) {
        if (countdown.value > 0) { delay(1000); countdown.value = countdown.value - 1 }
    }
    // Disabled while counting down; it shows the remaining seconds, for example "42s", in grey
    // until it reaches 0.
    TextButton(onClick = onSend, enabled = countdown.value == 0) {
        Text(if (countdown.value > 0) "${countdown.value}s" else "获取验证码", color = if (countdown.value > 0) Color(0xFF999999) else Color(0xFF07C160))
    }
}

/** 错误提示对话框：标题、内容、「我知道了」 */
@Composable
internal fun AuthErrorDialog(title: MutableState<String>, message: MutableState<String>, show: MutableState<Boolean>) {
    // Shown only while show is true; dismissing it sets show back to false.
    if (show.value) {
        Dialog(onDismissRequest = { show.value = false }) {
            ErrorDialogSurface(title, message, show)
        }
    }
}
