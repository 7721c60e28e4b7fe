/*
 * Shows how many targets are selected and a Share button that sends the post card to each selected
 * target, one after another, inside one coroutine. isSending serves both as a guard against a
 * second send and as the switch between label and spinner. The loop keeps only the last error
 * message. After all targets are tried, the result picks one outcome: full success toasts, calls
 * onShareSuccess and closes the dialog; a member-related error opens the member dialog; any other
 * error becomes a toast.
 */
package com.renrorix.chatapp.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 分享弹窗底栏：显示已选数量，点击「分享」把动态卡片（post_share）逐个发到所选好友/群。
 * 好友先取会话 ID，群直接按群 ID；会员相关的失败改为弹出会员提示。
 */
@Composable
fun ShareDialogFooter(
    selectedCount: Int,
    selectedTargets: MutableState<List<PostShareTarget>>,
    isSending: MutableState<Boolean>,
    scope: CoroutineScope,
    postId: String,
    postContent: String,
    postAuthorAvatar: String,
    onShareSuccess: () -> Unit,
    context: Context,
    onDismiss: () -> Unit,
    showMemberDialog: MutableState<Boolean>
) {
    fun share() {
        // Returns at once when nothing is selected or a send is already running. The button stays
        // clickable even when gray, so this check is what blocks empty or doubled sends.
        if (selectedCount == 0 || isSending.value) return
        // The flag is set before the coroutine is launched, so a second tap straight after the
        // first already sees it.
        isSending.value = true
        scope.launch {
            var failMessage: String? = null
            // Targets are sent in sequence, and a failure does not stop the loop, so the remaining
            // targets are still tried.
            for (target in selectedTargets.value) {
                // A friend needs a chat ID from getOrCreateChat first. If that call fails, its
                // Error becomes the result and nothing is sent to that friend. A group is sent to
                // directly by its ID.
                val result = if (target.type == PostShareTargetType.FRIEND) {
                    when (val r = UserRepository.getOrCreateChat(target.id)) {
                        is Result.Success -> UserRepository.sendPostShareMessage(r.data, postId, postContent, postAuthorAvatar)
                        is Result.Error -> r
                    }
                } else {
                    UserRepository.sendPostShareGroupMessage(target.id, postId, postContent, postAuthorAvatar)
                }
                // Each error overwrites the previous one. If targets 1 and 3 fail, only target 3's
                // message is reported. Any single failure also means the success branch is
                // skipped, even if the other targets succeeded.
                if (result is Result.Error) failMessage = result.message
            }
            // The flag is reset before the outcome is shown, so the button returns from spinner to
            // label on every path.
            isSending.value = false
            when {
                failMessage == null -> {
                    Toast.makeText(context, "已分享", Toast.LENGTH_SHORT).show()
                    onShareSuccess()
                    onDismiss()
                }
                // A member-related failure is detected only by the error text containing 会员. It
                // opens the member dialog in place of a toast and leaves the share dialog open.
                failMessage!!.contains("会员") -> showMemberDialog.value = true
                else -> Toast.makeText(context, failMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // With nothing selected, the text asks the user to pick a friend or group instead of
        // showing a count.
        Text(text = if (selectedCount > 0) "已选择${selectedCount}个" else "请选择好友/群", color = Color(0xFF666666), fontSize = 14.sp)
        Spacer(modifier = Modifier.weight(1f))
        Surface(
            modifier = Modifier.clickable { share() },
            shape = RoundedCornerShape(6.dp),
            color = if (selectedCount > 0) Color(0xFF07C160) else Color(0xFFCCCCCC)
        ) {
            // While sending, the progress indicator replaces the label. Its padding keeps the
            // button at roughly the same size.
            if (isSending.value) {
                CircularProgressIndicator(modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp).size(16.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(
                    text = if (selectedCount > 0) "分享(${selectedCount})" else "分享",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }
    }
}
