/*
 * Renders the body of the youth-mode password dialog from five MutableState holders passed in by
 * the caller, so every write here reaches whoever else reads them. In set mode a 4-digit entry is
 * saved through SessionManager as the youth password and youth mode is turned on. In verify mode
 * the entry is compared with the stored password, and on a match the password is cleared and youth
 * mode turned off. Both success paths set isEnabled, write false to showPasswordDialog and empty
 * the input, so the next opening starts blank.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrorix.chatapp.network.SessionManager

/**
 * 青少年模式密码弹窗内容：开启时设置密码，关闭时验证密码
 */
internal class YouthPasswordDialogContent(
    private val isEnabling: MutableState<Boolean>,
    private val passwordInput: MutableState<String>,
    private val passwordError: MutableState<String>,
    private val showPasswordDialog: MutableState<Boolean>,
    private val isEnabled: MutableState<Boolean>
) {
    /**
     * As an operator invoke, an instance is called like a composable function. It reads each
     * state's value, so Compose redraws it whenever any of them changes.
     */
    @Composable
    public operator fun invoke() {
        Column(modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24f.dp, top = 28f.dp, end = 24f.dp, bottom = 24f.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // isEnabling picks the mode: true sets a new password, false checks the stored one.
            Text(text = if (isEnabling.value) "设置青少年模式密码" else "验证青少年模式密码", modifier = Modifier.fillMaxWidth(), color = Color(4279900698), fontSize = 18f.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(14f.dp))
            // Set mode adds the explanation text plus 16 dp. Verify mode adds only 4 dp, so there
            // the field sits 18 dp under the title.
            if (isEnabling.value) {
                Text(text = "请设置4位数字作为青少年模式独立密码，用于关闭青少年模式时验证", color = Color(4287137928), fontSize = 13f.sp, lineHeight = 18f.sp)
                Spacer(modifier = Modifier.height(16f.dp))
            } else {
                Spacer(modifier = Modifier.height(4f.dp))
            }
            // The check covers the whole new value, so a paste is refused as a whole: pasting
            // "12345" keeps the earlier value. An empty string passes, because its length is 0 and
            // all() is true on no characters, so the field can be cleared.
            OutlinedTextField(value = passwordInput.value, onValueChange = { it: String ->
                    // 只接受最多4位的纯数字输入
                    if (it.length <= 4 && it.all { c -> c.isDigit() }) {
                        passwordInput.value = it
                        // Rejected edits are dropped without a message. The field never holds more
                        // than 4 characters or any non-digit.
                        passwordError.value = ""
                    }
                }, modifier = Modifier.fillMaxWidth(), singleLine = true, isError = passwordError.value.isNotEmpty(), label = { Text("4位数字密码") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(10f.dp))
            // An empty passwordError means no error. The same test drives isError on the field.
            if (passwordError.value.isNotEmpty()) {
                Text(text = passwordError.value, color = Color(4294922834), fontSize = 12f.sp, modifier = Modifier.padding(top = 8f.dp))
            }
            Spacer(modifier = Modifier.height(24f.dp))
            // Both buttons take weight 1f, so they split the row's width equally with a 12 dp gap.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12f.dp)) {
                // Cancel only closes the dialog and resets its input and error. Stored settings
                // and isEnabled are left unchanged.
                OutlinedButton(onClick = {
                        showPasswordDialog.value = false
                        passwordInput.value = ""
                        passwordError.value = ""
                    }, modifier = Modifier
                        .weight(1f)
                        .height(44f.dp), shape = RoundedCornerShape(10f.dp), border = BorderStroke(1f.dp, Color(4292927712)),
                    content = { Text("取消", color = Color(0xFF666666), fontSize = 15.sp) })
                // Only the length is checked, because the field filter already admits nothing but
                // digits. For example "123" sets the length error and returns before
                // SessionManager is touched.
                Button(onClick = {
                        if (passwordInput.value.length != 4) {
                            passwordError.value = "请输入4位数字密码"
                            return@Button
                        }
                        if (isEnabling.value) {
                            // The password is stored before youth mode is switched on, so the mode
                            // is never on without a password to turn it off.
                            SessionManager.setYouthPassword(passwordInput.value)
                            SessionManager.setYouthMode(true)
                            isEnabled.value = true
                            showPasswordDialog.value = false
                            passwordInput.value = ""
                        } else if (passwordInput.value == SessionManager.getYouthPassword()) {
                            // The compare is on the exact string, so "0123" matches only a stored
                            // "0123". On a match the stored password is cleared before youth mode
                            // is switched off.
                            SessionManager.setYouthPassword("")
                            SessionManager.setYouthMode(false)
                            isEnabled.value = false
                            showPasswordDialog.value = false
                            passwordInput.value = ""
                        } else {
                            // A wrong password keeps the dialog open and the typed input. Any
                            // accepted edit then clears this error.
                            passwordError.value = "密码错误"
                        }
                    }, modifier = Modifier
                        .weight(1f)
                        .height(44f.dp), shape = RoundedCornerShape(10f.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(4278698336)),
                    content = { Text("确定", color = Color.White, fontSize = 15.sp) })
            }
        }
    }
}
