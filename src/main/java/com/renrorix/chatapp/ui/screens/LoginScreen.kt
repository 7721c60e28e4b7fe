/*
 * Renders a login form where the user signs in by phone number or by ID, checks the input on the
 * device, and sends one login request at a time. All form state lives in remembered Compose
 * variables. SessionManager supplies the last login type and any saved account and password when
 * the screen opens and on each type switch. After a successful response it receives the token, the
 * user info, the login type and the remember-password record. doLogin runs the checks in a fixed
 * order, sets isLoading, launches the request in the screen's coroutine scope, and then calls
 * onLoginSuccess or fills errorMessage; every other navigation goes back to the caller through the
 * callback parameters.
 */
package com.renrorix.chatapp.ui.screens

import android.view.MotionEvent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.LoginRequest
import com.renrorix.chatapp.network.RetrofitClient
import com.renrorix.chatapp.network.SessionManager
import kotlinx.coroutines.launch

/**
 * The opt-in is needed for pointerInteropFilter, which the column uses to hide the keyboard. The
 * caller owns navigation: this composable only invokes the callbacks and never moves between
 * screens itself.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,                       // 登录成功回调
    onRegisterClick: () -> Unit,                       // 去注册回调
    onForgotPassword: () -> Unit = {},                // 忘记密码回调
    onUserAgreement: () -> Unit = {},                 // 用户协议回调
    onPrivacyPolicy: () -> Unit = {},                  // 隐私政策回调
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // This can be null when no software keyboard controller is available, so every use goes
    // through ?.hide().
    val keyboardController = LocalSoftwareKeyboardController.current   // 键盘控制器

    // ====== 登录类型：手机号 / ID ======
    var loginType by remember { mutableStateOf(SessionManager.getLastLoginType()) }

    // ====== 输入框状态 ======
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var agreed by remember { mutableStateOf(false) }                   // ← 必须同意条款才能登录

    // ====== 错误提示 & 剩余次数 ======
    var errorMessage by remember { mutableStateOf("") }
    // -1 means there is no remaining-attempt count to show. The error text adds the count only
    // when this value is 0 or more.
    var remainingCount by remember { mutableStateOf(-1) }

    // ====== 按钮状态 ======
    var isLoading by remember { mutableStateOf(false) }
    // Starts checked, and loadSavedLogin sets it back to true whenever a saved record exists for
    // the chosen type.
    var rememberPassword by remember { mutableStateOf(true) }          // ← 记住密码默认勾选

    val coroutineScope = rememberCoroutineScope()

    // Fills both fields from the record stored for targetType. If there is no record it blanks
    // both fields, so text typed under one login type does not carry over to the other.
    // rememberPassword is left as it is when nothing is saved.
    fun loadSavedLogin(targetType: String) {
        val saved = SessionManager.getSavedLogin(targetType)
        if (saved != null) {
            account = saved.first; password = saved.second; rememberPassword = true
        } else {
            account = ""; password = ""
        }
    }

    // 首次进入时加载当前登录类型已保存的账号密码
    LaunchedEffect(Unit) {
        // The Unit key makes this run once each time the screen enters composition. Later
        // recompositions therefore do not overwrite what the user has typed.
        loadSavedLogin(loginType)
    }

    // ====== 登录逻辑 ======
    fun doLogin() {
        // The keyboard is hidden before any early return, so it also closes when a check fails.
        keyboardController?.hide()                                    // ← 隐藏键盘
        // Guards against a second submission while a request is in flight; the button is also
        // disabled while isLoading is true.
        if (isLoading) return

        // ── 输入校验 ──
        if (account.isBlank()) {                                      // ← 空输入提示
            // The checks run in order: account, password, agreement, then phone length. Only the
            // first failure is shown. For example, an empty account with the agreement unchecked
            // shows only the account message.
            errorMessage = if (loginType == "phone") "请输入手机号" else "请输入ID号"; return
        }
        if (password.isBlank()) { errorMessage = "请输入密码"; return }
        if (!agreed) { errorMessage = "请先同意用户协议"; return }    // ← 条款校验
        // Only the length is checked, not whether the characters are digits. "12345" fails, while
        // any 11 characters pass. IDs have no length rule.
        if (loginType == "phone" && account.length != 11) {
            errorMessage = "请输入正确的11位手机号"; return
        }

        // Clears the previous error before the request, so a stale message is not shown while
        // loading.
        isLoading = true; errorMessage = ""; remainingCount = -1

        coroutineScope.launch {
            // Exactly one of phone and studentId is non-null, and it matches loginType; the other
            // is sent as null.
            val req = LoginRequest(
                phone = if (loginType == "phone") account else null,
                studentId = if (loginType == "id") account else null,
                password = password, loginType = loginType
            )

            // onSuccess receives any response body the call returns, including a business-level
            // rejection. The session is saved only when code is 200 and data is present.
            RetrofitClient.authService.login(req).fold(
                onSuccess = { resp ->
                    if (resp.code == 200 && resp.data != null) {
                        // 保存token和用户信息
                        SessionManager.saveToken(resp.data.token)
                        SessionManager.saveUserInfo(resp.data.user)
                        // Saving the type means the next time the screen opens, getLastLoginType
                        // starts on this same tab.
                        SessionManager.saveLastLoginType(loginType)

                        // ── 根据「记住密码」勾选状态管理密码记录 ──
                        if (rememberPassword) {
                            // The account goes into the phone or the studentId slot according to
                            // loginType, the same way the request was built.
                            SessionManager.saveLoginRecord(                  // ← 记住密码：保存账号+密码
                                loginType = loginType,
                                phone = if (loginType == "phone") account else null,
                                studentId = if (loginType == "id") account else null,
                                password = password
                            )
                        } else {
                            // Called with no arguments, so which records it removes is decided
                            // inside SessionManager.
                            SessionManager.clearLoginRecord()                // ← 不记住：删除当前登录类型的记录
                        }

                        // Runs only after the token, user info and login record have been written,
                        // so the next screen can read them.
                        onLoginSuccess()
                    } else {
                        // The server's message is shown as it is. An empty message would hide the
                        // error row, because that row only appears for non-empty text.
                        errorMessage = resp.message
                        remainingCount = -1                                // ← 重置剩余次数
                    }
                },
                onFailure = { err ->
                    errorMessage = "网络连接失败：${err.message}"
                    remainingCount = -1
                }
            )
            // Runs after fold returns, on both branches. On success this happens after
            // onLoginSuccess has returned.
            isLoading = false
        }
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color.White) {
        // imePadding comes before verticalScroll. The keyboard first shrinks the area, and the
        // content then scrolls within what is left.
        Column(
            modifier = Modifier.fillMaxSize().imePadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 32.dp)
                .pointerInteropFilter { event ->                          // ← 点击空白处收起键盘
                    if (event.action == MotionEvent.ACTION_DOWN) keyboardController?.hide()
                    // Returning false leaves the down event unconsumed, so text fields and buttons
                    // still get their taps while the keyboard is being hidden.
                    false
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(80.dp))

            // APP Logo
            Icon(painter = painterResource(R.drawable.ic_app_logo), contentDescription = "Logo",
                modifier = Modifier.size(72.dp), tint = Color.Unspecified)

            Text(text = "欢迎回来", modifier = Modifier.padding(top = 24.dp),
                fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

            Text(text = "登录您的账号继续使用", modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF999999), fontSize = 14.sp, textAlign = TextAlign.Center)

            Spacer(Modifier.height(32.dp))

            // ── 登录方式切换 ──
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // 手机号登录
                Surface(
                    modifier = Modifier.weight(1f).clickable {
                        // Saved values are reloaded only when the type really changes. Tapping the
                        // tab that is already active keeps any edits.
                        if (loginType != "phone") { loginType = "phone"; loadSavedLogin("phone") }
                    }, shape = RoundedCornerShape(8.dp),
                    color = if (loginType == "phone") Color(0xFF07C160) else Color(0xFFF5F5F5)
                ) {
                    // The selected tab is drawn with a filled green background and white text, the
                    // other with grey; both depend on loginType alone.
                    Text(text = "手机号登录", textAlign = TextAlign.Center,
                        color = if (loginType == "phone") Color.White else Color(0xFF888888),
                        modifier = Modifier.padding(vertical = 10.dp).fillMaxWidth(),
                        fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.width(12.dp))
                // ID号登录
                Surface(
                    modifier = Modifier.weight(1f).clickable {
                        // Mirrors the phone tab: switching to "id" loads that type's saved record
                        // or blanks both fields.
                        if (loginType != "id") { loginType = "id"; loadSavedLogin("id") }
                    }, shape = RoundedCornerShape(8.dp),
                    color = if (loginType == "id") Color(0xFF07C160) else Color(0xFFF5F5F5)
                ) {
                    Text(text = "ID号登录", textAlign = TextAlign.Center,
                        color = if (loginType == "id") Color.White else Color(0xFF888888),
                        modifier = Modifier.padding(vertical = 10.dp).fillMaxWidth(),
                        fontWeight = FontWeight.Medium)
                }
            }

            Spacer(Modifier.height(24.dp))

            // 账号输入框
            OutlinedTextField(
                value = account, onValueChange = { account = it; errorMessage = ""; remainingCount = -1 },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (loginType == "phone") "手机号" else "ID号") },
                placeholder = { Text(if (loginType == "phone") "请输入手机号" else "请输入ID号") },
                trailingIcon = {
                    if (account.isNotEmpty()) {
                        // Clearing through this icon empties the account but leaves errorMessage
                        // as it is; only typing through onValueChange clears the error.
                        IconButton(onClick = { account = "" }) {
                            Icon(Icons.Default.Close, "清空", tint = Color(0xFF999999))
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = if (loginType == "phone") KeyboardType.Phone else KeyboardType.Text),
                singleLine = true, shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.Black, unfocusedTextColor = Color.Black,
                    focusedContainerColor = Color(0xFFF8F8F8), unfocusedContainerColor = Color(0xFFF8F8F8),
                    focusedIndicatorColor = Color(0xFF07C160), unfocusedIndicatorColor = Color.Transparent
                )
            )

            Spacer(Modifier.height(16.dp))

            // 密码输入框
            OutlinedTextField(
                value = password, onValueChange = { password = it; errorMessage = ""; remainingCount = -1 },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码") }, placeholder = { Text("请输入密码") },
                trailingIcon = {
                    Row {
                        // Flipping passwordVisible switches the visualTransformation below between
                        // plain text and masked dots.
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            Icon(if (passwordVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                if (passwordVisible) "隐藏密码" else "显示密码", tint = Color(0xFF666666))
                        }
                        // The clear icon for the password appears only once the field has text,
                        // next to the visibility toggle.
                        if (password.isNotEmpty()) {
                            IconButton(onClick = { password = "" }) {
                                Icon(Icons.Default.Close, "清空", tint = Color(0xFF999999))
                            }
                        }
                    }
                },
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true, shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.Black, unfocusedTextColor = Color.Black,
                    focusedContainerColor = Color(0xFFF8F8F8), unfocusedContainerColor = Color(0xFFF8F8F8),
                    focusedIndicatorColor = Color(0xFF07C160), unfocusedIndicatorColor = Color.Transparent
                )
            )

            // 错误提示 + 剩余次数
            if (errorMessage.isNotEmpty()) {
                // The count is added only when it is 0 or more and the message contains "密码错误".
                // For example, that message with a count of 3 becomes "…  剩余次数3/8". Any other
                // message is shown unchanged.
                val displayText = if (remainingCount >= 0 && errorMessage.contains("密码错误"))
                    "$errorMessage  剩余次数$remainingCount/8" else errorMessage
                Text(text = displayText, modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                    color = Color(0xFFFF3B30), fontSize = 12.sp)
            }

            Spacer(Modifier.height(8.dp))

            // ── 左：记住密码  右：忘记密码 ──
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The whole row, both icon and label, toggles rememberPassword. Its value is read
                // only after a successful login.
                Row(
                    modifier = Modifier.clickable { rememberPassword = !rememberPassword },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(if (rememberPassword) R.drawable.ic_check_selected else R.drawable.ic_check_unselected),
                        contentDescription = if (rememberPassword) "已勾选" else "未勾选",
                        modifier = Modifier.size(18.dp)
                    )
                    Text(
                        text = "记住密码", modifier = Modifier.padding(start = 6.dp),
                        color = Color(0xFF666666), fontSize = 13.sp
                    )
                }
                // The weighted spacer takes up the free width, which pushes the forgot-password
                // link to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                Text("忘记密码？", color = Color(0xFF07C160), fontSize = 13.sp,
                    modifier = Modifier.clickable { onForgotPassword() })
            }

            Spacer(Modifier.height(24.dp))

            // ── 同意协议（位于登录按钮上方）──
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Only this image toggles agreed. Taps on the text beside it go to the link
                // handlers instead.
                Image(
                    painter = painterResource(if (agreed) R.drawable.ic_check_selected else R.drawable.ic_check_unselected),
                    contentDescription = if (agreed) "已勾选" else "未勾选",
                    modifier = Modifier.size(20.dp).clickable { agreed = !agreed }
                )
                val agreementText = buildAnnotatedString {
                    append("已阅读并同意")
                    // us and ue take the text length before and after the styled span. "已阅读并同意" is
                    // 6 characters long, so us=6 and ue=12. After "和", ps=13 and pe=19.
                    val us = length; withStyle(SpanStyle(color = Color(0xFF07C160))) { append("《用户协议》") }; val ue = length
                    append("和")
                    val ps = length; withStyle(SpanStyle(color = Color(0xFF07C160))) { append("《隐私政策》") }; val pe = length
                    // The annotation values are empty. Only the tag and the range matter when
                    // clicks are matched.
                    addStringAnnotation("user_agreement", "", us, ue)
                    addStringAnnotation("privacy_policy", "", ps, pe)
                }
                // The tapped character offset is matched against each tagged range. Offset 8 falls
                // in 6 to 12 and opens the user agreement. Offsets 0 to 5 match no range and do
                // nothing.
                ClickableText(text = agreementText, modifier = Modifier.padding(start = 6.dp),
                    style = TextStyle(color = Color(0xFF999999), fontSize = 12.sp),
                    onClick = { offset ->
                        agreementText.getStringAnnotations("user_agreement", offset, offset).firstOrNull()?.let { onUserAgreement() }
                        agreementText.getStringAnnotations("privacy_policy", offset, offset).firstOrNull()?.let { onPrivacyPolicy() }
                    })
            }

            Spacer(Modifier.height(12.dp))

            // ── 登录按钮 ──
            Button(
                onClick = { doLogin() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !isLoading, shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160), disabledContainerColor = Color(0xFFA5D8B3))
            ) {
                // While loading, the button shows a small spinner and the loading label in place
                // of the normal text.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("登录中...", fontWeight = FontWeight.Bold)
                } else { Text("登 录", fontWeight = FontWeight.Bold, letterSpacing = 2.sp) }
            }

            Spacer(Modifier.weight(1f))

            // ── 底部：还没有账号？立即注册 ──
            Spacer(Modifier.height(24.dp))
            // The register link sits at the bottom, and the padding keeps it clear of the screen
            // edge.
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text("还没有账号？", color = Color(0xFF999999), fontSize = 14.sp)
                Text("立即注册", color = Color(0xFF07C160), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { onRegisterClick() })
            }
        }
    }
}
