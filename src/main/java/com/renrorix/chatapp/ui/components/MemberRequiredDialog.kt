/*
 * Shows a two-button alert for as long as the caller keeps it in composition. The caller hides it
 * by reacting to onDismiss.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 会员提示弹窗：说明该功能需要会员，「去开通」交给 onConfirm，「取消」只关闭。
 */
@Composable
fun MemberRequiredDialog(
    message: String = "该功能仅限会员使用，请开通会员后使用",
    onDismiss: () -> Unit,
    onConfirm: () -> Unit = {}
) {
    // Confirm calls onDismiss first and then onConfirm, so the dialog is already closed when
    // onConfirm runs. Tapping outside or tapping Cancel only calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("开通会员") },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) { Text("去开通", color = Color(0xFF07C160)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消", color = Color(0xFF888888)) }
        }
    )
}
