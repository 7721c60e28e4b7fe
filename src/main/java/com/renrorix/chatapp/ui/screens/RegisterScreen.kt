/*
 * Runs a registration form whose fields live in remembered states and are checked locally before
 * any request. Sending a code checks the phone length, sets countdown to 60 and calls sendSmsCode.
 * Registering walks a fixed list of checks, shows the first failure inline, then calls
 * UserRepository.register. Server failures go to AuthErrorDialog through the three dialog states
 * set by showError, while local validation errors stay in the red text under the agreement row.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.launch

/**
 * 注册：昵称、手机号、短信验证码、密码（两次）、邀请人ID，须同意用户协议与隐私政策。
 * 注册成功时会话已保存，随后回调 onRegisterSuccess。
 */
@Composable
fun RegisterScreen(
    onRegisterSuccess: () -> Unit,
    onBack: () -> Unit,
    pendingInviterIdValue: String = "",
    onUserAgreement: () -> Unit = {},
    onPrivacyPolicy: () -> Unit = {}
) {
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val confirmPasswordVisible = remember { mutableStateOf(false) }
    // Seeded from pendingInviterIdValue on first composition only, so a later change of that
    // parameter does not replace what is shown.
    val inviterId = remember { mutableStateOf(pendingInviterIdValue) }
    val agreed = remember { mutableStateOf(false) }
    // Handed to SmsCodeButton. It is set to 60 when a code is requested and back to 0 when sending
    // fails.
    val countdown = remember { mutableStateOf(0) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val errorDialogTitle = remember { mutableStateOf("") }
    val errorDialogMessage = remember { mutableStateOf("") }
    val showErrorDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun showError(title: String, message: String) {
        errorDialogTitle.value = title; errorDialogMessage.value = message; showErrorDialog.value = true
    }

    fun sendCode() {
        // Only the length is checked here, because the input filter already keeps digits only.
        if (phone.value.length != 11) { errorMessage.value = "请输入正确的11位手机号"; return }
        errorMessage.value = ""
        // The countdown starts before the request returns and is reset only on an error.
        countdown.value = 60
        scope.launch {
            val r = UserRepository.sendSmsCode(phone.value, "register")
            if (r is Result.Error) { countdown.value = 0; showError("发送失败", r.message) }
        }
    }

    fun doRegister() {
        if (isLoading.value) return
        // The first failing check wins. With a blank nickname and a 4-character password, only
        // "请输入昵称" is shown. An empty string means every check passed.
        errorMessage.value = when {
            name.value.isBlank() -> "请输入昵称"
            phone.value.length != 11 -> "请输入正确的11位手机号"
            code.value.isBlank() -> "请输入验证码"
            password.value.length < 6 -> "密码至少6位"
            password.value != confirmPassword.value -> "两次输入的密码不一致"
            !agreed.value -> "请先同意用户协议"
            else -> ""
        }
        if (errorMessage.value.isNotEmpty()) return
        // Set before launching so a second tap is ignored. It is cleared after the result,
        // whichever way it went, and after onRegisterSuccess has run.
        isLoading.value = true
        scope.launch {
            // Nickname, code and inviter ID are trimmed. The password is sent exactly as typed,
            // and the phone is already digits only.
            when (val r = UserRepository.register(name.value.trim(), phone.value, code.value.trim(), password.value, inviterId.value.trim())) {
                is Result.Success -> onRegisterSuccess()
                is Result.Error -> showError("注册失败", r.message)
            }
            isLoading.value = false
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            AuthTitleBar("注册", onBack)
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(16.dp))
                AuthField(name.value, { name.value = it }, "昵称")
                // Strips non-digits and keeps the first 11, so pasting "138-0013-8000" leaves
                // "13800138000".
                AuthField(phone.value, { phone.value = it.filter(Char::isDigit).take(11) }, "手机号", KeyboardType.Phone)
                // Caps the code at six characters.
                AuthField(code.value, { code.value = it.take(6) }, "验证码", KeyboardType.Number,
                    trailingIcon = { SmsCodeButton(countdown) { sendCode() } })
                AuthField(password.value, { password.value = it }, "密码（至少6位）", KeyboardType.Password,
                    visualTransformation = PasswordVisualTransformation())
                // Only the confirm field can be shown in plain text, toggled through
                // confirmPasswordVisible; the first password field is always masked.
                AuthField(confirmPassword.value, { confirmPassword.value = it }, "确认密码", KeyboardType.Password,
                    trailingIcon = { ConfirmPasswordTrailingIcons(confirmPassword, confirmPasswordVisible) },
                    visualTransformation = if (confirmPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation())
                AuthField(inviterId.value, { inviterId.value = it }, "邀请人ID（选填）")

                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    // Tapping the check icon toggles agreement, and doRegister stops with an
                    // inline error while it is false.
                    Icon(
                        painter = painterResource(if (agreed.value) R.drawable.ic_check_selected else R.drawable.ic_check_unselected),
                        contentDescription = if (agreed.value) "已同意" else "未同意",
                        modifier = Modifier.size(18.dp).clickable { agreed.value = !agreed.value },
                        tint = Color.Unspecified
                    )
                    Text(" 我已阅读并同意", fontSize = 12.sp, color = Color(0xFF999999))
                    Text("《用户协议》", fontSize = 12.sp, color = Color(0xFF07C160), modifier = Modifier.clickable { onUserAgreement() })
                    Text("《隐私政策》", fontSize = 12.sp, color = Color(0xFF07C160), modifier = Modifier.clickable { onPrivacyPolicy() })
                }

                if (errorMessage.value.isNotEmpty()) {
                    Text(errorMessage.value, color = Color(0xFFE53935), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                }

                Button(
                    onClick = { doRegister() },
                    enabled = !isLoading.value,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
                    modifier = Modifier.fillMaxWidth().padding(top = 24.dp).height(48.dp)
                ) {
                    // The spinner replaces the label while a request runs, and the button is
                    // disabled during that time.
                    if (isLoading.value) CircularProgressIndicator(color = Color.White, modifier = Modifier.size(20.dp))
                    else ButtonText("注册")
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    AuthErrorDialog(errorDialogTitle, errorDialogMessage, showErrorDialog)
}
