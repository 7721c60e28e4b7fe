/*
 * GroupAnnouncementEditScreen plugs the group announcement save call into GroupTextEditPage, a
 * shared editor for group text. The editor keeps the typed text and a saving flag. Tapping save
 * disables the button, trims the text and runs the suspend save in the composition's coroutine
 * scope. On Success it shows a toast and passes the trimmed text to onSaved; on Error it shows a
 * toast with the server's message. Either way, the button is enabled again afterwards.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import kotlinx.coroutines.launch

/**
 * 编辑群公告（群主和管理员）：保存到服务器成功后回调 onSaved(新公告)。
 * initialAnnouncement 可能在首次显示后才加载到，此时输入框随之更新。
 */
@Composable
fun GroupAnnouncementEditScreen(
    groupId: String,
    initialAnnouncement: String,
    onBack: () -> Unit,
    onSaved: (String) -> Unit
) = GroupTextEditPage(
    title = "群公告",
    initial = initialAnnouncement,
    placeholder = "请输入群公告",
    fieldModifier = Modifier.height(240.dp),
    onBack = onBack,
    save = { UserRepository.updateGroupAnnouncement(groupId, it) },
    onSaved = onSaved
)

/**
 * 群的一段文字（公告、备注）的编辑页：标题栏带返回与保存，保存时去掉首尾空白交给 save，成功后回调 onSaved。
 * initial 变化时输入框随之更新。
 */
@Composable
internal fun GroupTextEditPage(
    title: String,
    initial: String,
    placeholder: String,
    singleLine: Boolean = false,
    fieldModifier: Modifier = Modifier,
    onBack: () -> Unit,
    save: suspend (String) -> Result<*>,
    onSaved: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on initial, so when initial changes (for example, once it has loaded) the state is
    // rebuilt and any edits typed so far are replaced by the new value.
    var text by remember(initial) { mutableStateOf(initial) }
    // Not keyed, so a change of initial during a save does not re-enable the button while the
    // request is still running.
    var isSaving by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFEDEDED))) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                // Tint Unspecified draws the drawable in its own colours instead of tinting it.
                Icon(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp).clickable { onBack() }.align(Alignment.CenterStart),
                    tint = Color.Unspecified
                )
                Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
                TextButton(
                    enabled = !isSaving,
                    onClick = {
                        isSaving = true
                        scope.launch {
                            // The text is read when the coroutine starts; for example, "  hi \n"
                            // is sent and reported as "hi".
                            val newContent = text.trim()
                            when (val result = save(newContent)) {
                                is Result.Success -> {
                                    Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
                                    // onSaved gets the trimmed text, but the field itself keeps
                                    // what was typed, surrounding blanks included.
                                    onSaved(newContent)
                                }
                                is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                            }
                            // This runs after both branches, so the button comes back whether the
                            // save succeeded or not.
                            isSaving = false
                        }
                    },
                    modifier = Modifier.align(Alignment.CenterEnd)
                ) { Text("保存", color = Color(0xFF07C160)) }
            }
        }
        // fieldModifier sits between fillMaxWidth and padding, so a given height includes the
        // 16.dp padding: the announcement's 240.dp leaves 208.dp for the field.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = { Text(placeholder) },
            singleLine = singleLine,
            modifier = Modifier.fillMaxWidth().then(fieldModifier).padding(16.dp)
        )
    }
}
