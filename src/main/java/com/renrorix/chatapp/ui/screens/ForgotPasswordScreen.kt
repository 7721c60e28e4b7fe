/*
 * Resets a forgotten password from a phone number, an SMS code and a new password typed twice, all
 * held in remembered states on this screen. sendCode and doReset check the input locally, then
 * call UserRepository in the composition's coroutine scope. Server failures go to a shared dialog,
 * whose title, message and visibility states AuthErrorDialog reads. A successful reset sets
 * resetDone and opens a success dialog, and the callback onResetSuccess runs only on the first
 * recomposition after that dialog closes.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.launch

/**
 * 找回密码：手机号 + 短信验证码 + 新密码（两次）。成功后提示并回到登录页。
 */
@Composable
fun ForgotPasswordScreen(onBack: () -> Unit, onResetSuccess: () -> Unit) {
    // Holds digits only, at most 11, because the phone field's onValueChange filters every edit.
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val confirmPasswordVisible = remember { mutableStateOf(false) }
    // Set to 60 as soon as a code is requested and rolled back to 0 if sending fails; the state
    // object itself is handed to SmsCodeButton.
    val countdown = remember { mutableStateOf(0) }
    val isLoading = remember { mutableStateOf(false) }
    // An empty string means no inline error; any other value is shown under the fields and makes
    // doReset stop before the request.
    val errorMessage = remember { mutableStateOf("") }
    val dialogTitle = remember { mutableStateOf("") }
    val dialogMessage = remember { mutableStateOf("") }
    val showDialog = remember { mutableStateOf(false) }
    // Records a server success so that navigation waits until the success dialog has been
    // dismissed.
    val resetDone = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Sets the title and message before the visibility flag, so the dialog never opens with stale
    // text.
    fun showDialog(title: String, message: String) {
        dialogTitle.value = title; dialogMessage.value = message; showDialog.value = true
    }

    fun sendCode() {
        // Needs exactly 11 characters; since the field keeps only digits, a 10-digit number is
        // rejected here and no request is made.
        if (phone.value.length != 11) { errorMessage.value = "请输入正确的11位手机号"; return }
        errorMessage.value = ""
        // The countdown starts before the server answers; only a Result.Error sets it back to 0.
        countdown.value = 60
        scope.launch {
            // "reset" is passed along with the phone as the purpose of the code.
            val r = UserRepository.sendSmsCode(phone.value, "reset")
            if (r is Result.Error) { countdown.value = 0; showDialog("发送失败", r.message) }
        }
    }

    fun doReset() {
        // Ignores repeated taps while a reset request is in flight.
        if (isLoading.value) return
        // The checks run in order and the first failure wins; for example, an 11-digit phone, code
        // "1234", password "abc12" and a different confirmation give "密码至少6位", not the mismatch
        // message.
        errorMessage.value = when {
            phone.value.length != 11 -> "请输入正确的11位手机号"
            code.value.isBlank() -> "请输入验证码"
            password.value.length < 6 -> "密码至少6位"
            password.value != confirmPassword.value -> "两次输入的密码不一致"
            else -> ""
        }
        if (errorMessage.value.isNotEmpty()) return
        isLoading.value = true
        scope.launch {
            // Only the code is trimmed; the password is sent exactly as typed.
            when (val r = UserRepository.resetPassword(phone.value, code.value.trim(), password.value)) {
                is Result.Success -> { resetDone.value = true; showDialog("重置成功", "请使用新密码登录") }
                is Result.Error -> showDialog("重置失败", r.message)
            }
            // Cleared after either outcome has been handled, which enables the button again.
            isLoading.value = false
        }
    }

    // 成功提示关闭后回到登录页
    if (resetDone.value && !showDialog.value) {
        // Cleared before the callback so a later recomposition cannot call onResetSuccess a second
        // time.
        resetDone.value = false
        onResetSuccess()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            AuthTitleBar("找回密码", onBack)
            // weight(1f) gives the scrolling form the height left under the title bar, and
            // imePadding on the parent keeps it above the keyboard.
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 32.dp)) {
                Spacer(Modifier.height(16.dp))
                // Pasting "138-0013-8000" stores "13800138000": non-digits are dropped and the
                // result is cut to 11.
                AuthField(phone.value, { phone.value = it.filter(Char::isDigit).take(11) }, "手机号", KeyboardType.Phone)
                // The code is cut to 6 characters but not filtered to digits.
                AuthField(code.value, { code.value = it.take(6) }, "验证码", KeyboardType.Number,
                    trailingIcon = { SmsCodeButton(countdown) { sendCode() } })
                AuthField(password.value, { password.value = it }, "新密码（至少6位）", KeyboardType.Password,
                    visualTransformation = PasswordVisualTransformation())
                // Only the confirmation field can be unmasked; the new password field always uses
                // PasswordVisualTransformation.
                AuthField(confirmPassword.value, { confirmPassword.value = it }, "确认新密码", KeyboardType.Password,
                    trailingIcon = { ConfirmPasswordTrailingIcons(confirmPassword, confirmPasswordVisible) },
                    visualTransformation = if (confirmPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation())
                if (errorMessage.value.isNotEmpty()) {
                    Text(errorMessage.value, color = Color(0xFFE53935), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                }
                Button(
                    onClick = { doReset() },
                    enabled = !isLoading.value,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
                    modifier = Modifier.fillMaxWidth().padding(top = 24.dp).height(48.dp)
                ) {
                    if (isLoading.value) CircularProgressIndicator(color = Color.White, modifier = Modifier.size(20.dp))
                    else ButtonText("重置密码")
                }
            }
        }
    }
    // Placed after the Surface so the dialog is composed over the form.
    AuthErrorDialog(dialogTitle, dialogMessage, showDialog)
}
