/*
 * Lets the user change their password, replace their phone number with an SMS code, and set an
 * email address, each in its own expandable card. The `expanded` string lets at most one card be
 * open at a time. All three cards share one `error` and one `loading` state. Each submit button
 * first validates its fields locally, writing the first failing message into `error`. When `error`
 * ends up empty, it hands a repository call to `submit`, which shows a toast and runs that
 * section's success block. The phone and email success blocks also copy the new value into
 * `currentUser`, so the card subtitles update at once.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.data.currentUser
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.launch

/** 账号安全：修改密码、更换手机号（短信验证码）、绑定邮箱 */
@Composable
fun AccountSecurityScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 当前展开的表单："password" / "phone" / "email" / ""
    val expanded = remember { mutableStateOf("") }
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val newPhone = remember { mutableStateOf("") }
    val smsCode = remember { mutableStateOf("") }
    val countdown = remember { mutableStateOf(0) }
    // Seeded from currentUser only on first composition; later changes to currentUser do not
    // refill this field.
    val email = remember { mutableStateOf(currentUser.value.email) }
    // A single error message is shared by all sections; SecurityError shows it only inside the
    // expanded section, and toggle clears it on every open or close.
    val error = remember { mutableStateOf("") }
    // Shared loading flag: while any submission runs, every section's button is disabled and
    // submit ignores new calls.
    val loading = remember { mutableStateOf(false) }

    // Tapping the open section closes it, and tapping another one switches to it. For example,
    // with "password" open, toggle("password") gives "" and toggle("phone") gives "phone".
    fun toggle(section: String) {
        expanded.value = if (expanded.value == section) "" else section
        error.value = ""
    }

    // Re-entry is blocked by the loading check. loading is set before launch, so the button
    // disables in the same frame. The block runs in the screen's coroutine scope, and loading is
    // reset before the result is handled. On success the toast shows first, then onSuccess. On
    // error, only the message is stored and the form inputs are kept.
    fun submit(block: suspend () -> Result<Unit>, successText: String, onSuccess: () -> Unit) {
        if (loading.value) return
        loading.value = true
        scope.launch {
            val r = block()
            loading.value = false
            when (r) {
                is Result.Success -> {
                    Toast.makeText(context, successText, Toast.LENGTH_SHORT).show()
                    onSuccess()
                }
                is Result.Error -> error.value = r.message
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        // The column scrolls so an expanded form with its fields and button fits on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                    Text(text = "账号安全", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            SecuritySection("修改密码", "定期修改密码，保护账号安全", expanded.value == "password", { toggle("password") }) {
                AuthField(oldPassword.value, { oldPassword.value = it }, "原密码", KeyboardType.Password, visualTransformation = PasswordVisualTransformation())
                AuthField(newPassword.value, { newPassword.value = it }, "新密码（至少6位）", KeyboardType.Password, visualTransformation = PasswordVisualTransformation())
                AuthField(confirmPassword.value, { confirmPassword.value = it }, "确认新密码", KeyboardType.Password, visualTransformation = PasswordVisualTransformation())
                // Visible only while this section is expanded, so an error raised elsewhere never
                // shows here.
                SecurityError(error, expanded.value == "password")
                SecurityButton("确认修改", loading.value) {
                    // The checks run in order and the first one that fails wins. Old "abc123" with
                    // new "abc12" reports the length rule. Old and new both "abc123", with a
                    // matching confirmation, passes the first three checks and fails only the
                    // last.
                    error.value = when {
                        oldPassword.value.isEmpty() -> "请输入原密码"
                        newPassword.value.length < 6 -> "新密码至少6位"
                        newPassword.value != confirmPassword.value -> "两次输入的新密码不一致"
                        newPassword.value == oldPassword.value -> "新密码不能与原密码相同"
                        else -> ""
                    }
                    if (error.value.isEmpty()) {
                        // Fields are cleared and the card collapsed only on success; on failure
                        // the typed values remain for a retry.
                        submit({ UserRepository.changePassword(oldPassword.value, newPassword.value) }, "密码修改成功") {
                            oldPassword.value = ""
                            newPassword.value = ""
                            confirmPassword.value = ""
                            expanded.value = ""
                        }
                    }
                }
            }

            // Read from currentUser on each recomposition, so the subtitle reflects the update
            // made after a successful phone change.
            val phone = currentUser.value.phone
            SecuritySection("更换手机号", if (phone.isNotEmpty()) "当前：$phone" else "未绑定", expanded.value == "phone", { toggle("phone") }) {
                AuthField(newPhone.value, { newPhone.value = it }, "新手机号", KeyboardType.Phone)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        AuthField(smsCode.value, { smsCode.value = it }, "验证码", KeyboardType.Number)
                    }
                    SmsCodeButton(countdown) {
                        // Only the length is checked here, so any 11 characters pass to the send
                        // request.
                        if (newPhone.value.length != 11) {
                            error.value = "请输入正确的11位手机号"
                        } else {
                            scope.launch {
                                // The countdown starts at 60 only when the server accepts the
                                // request. SmsCodeButton then ticks it down and keeps itself
                                // disabled until it reaches 0. On failure it stays at 0 and the
                                // button stays enabled.
                                when (val r = UserRepository.sendSmsCode(newPhone.value, "change_phone")) {
                                    is Result.Success -> { countdown.value = 60; error.value = "" }
                                    is Result.Error -> error.value = r.message
                                }
                            }
                        }
                    }
                }
                SecurityError(error, expanded.value == "phone")
                SecurityButton("确认更换", loading.value) {
                    // Same length rule as the send button, plus a non-blank code; the first
                    // failing check sets the message.
                    error.value = when {
                        newPhone.value.length != 11 -> "请输入正确的11位手机号"
                        smsCode.value.isBlank() -> "请输入验证码"
                        else -> ""
                    }
                    if (error.value.isEmpty()) {
                        submit({ UserRepository.updatePhone(newPhone.value, smsCode.value) }, "手机号已更换") {
                            // currentUser is updated locally with a copy, so the phone subtitle
                            // changes without reloading the profile.
                            currentUser.value = currentUser.value.copy(phone = newPhone.value)
                            newPhone.value = ""
                            smsCode.value = ""
                            expanded.value = ""
                        }
                    }
                }
            }

            val currentEmail = currentUser.value.email
            SecuritySection("绑定邮箱", if (currentEmail.isNotEmpty()) "当前：$currentEmail" else "未绑定", expanded.value == "email", { toggle("email") }) {
                AuthField(email.value, { email.value = it }, "邮箱", KeyboardType.Email)
                SecurityError(error, expanded.value == "email")
                SecurityButton("保存", loading.value) {
                    val value = email.value.trim()
                    // Matched against Android's Patterns.EMAIL_ADDRESS; a non-match sets the
                    // message and skips the request.
                    error.value = if (!android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches()) "请输入正确的邮箱地址" else ""
                    if (error.value.isEmpty()) {
                        submit({ UserRepository.updateEmail(value) }, "邮箱已保存") {
                            // The trimmed value goes into currentUser, which refreshes the email
                            // subtitle. The input field keeps what was typed.
                            currentUser.value = currentUser.value.copy(email = value)
                            expanded.value = ""
                        }
                    }
                }
            }
        }
    }
}

/** 可展开的卡片：标题行点击展开/收起表单 */
@Composable
private fun SecuritySection(
    title: String,
    subtitle: String,
    isExpanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit
) {
    // The header row calls onToggle. The form is composed only while isExpanded is true, so all
    // its input values must live in the caller's state to survive collapsing.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggle)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, fontSize = 16.sp)
                    Text(subtitle, color = Color(0xFF999999), fontSize = 12.sp)
                }
                // The label follows isExpanded: "收起" while open and "修改" while closed.
                Text(if (isExpanded) "收起" else "修改", color = Color(0xFF07C160), fontSize = 14.sp)
            }
            if (isExpanded) {
                Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
                    content()
                }
            }
        }
    }
}

/**
 * Shows the shared error text only when its section is visible and the text is non-empty;
 * otherwise it emits nothing.
 */
@Composable
private fun SecurityError(error: MutableState<String>, visible: Boolean) {
    if (visible && error.value.isNotEmpty()) {
        Text(text = error.value, color = Color.Red, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
    }
}

/**
 * A full-width rounded submit button that is disabled, and labelled "提交中...", while loading is
 * true.
 */
@Composable
private fun SecurityButton(text: String, loading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .height(44.dp),
        shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
    ) {
        Text(if (loading) "提交中..." else text, color = Color.White)
    }
}
