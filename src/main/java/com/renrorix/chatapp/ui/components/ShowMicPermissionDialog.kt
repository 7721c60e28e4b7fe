/*
 * Shows a dialog explaining microphone use that cannot be dismissed by tapping outside it; only
 * the positive button launches the RECORD_AUDIO request through the given launcher, and the
 * negative button just closes it.
 */
package com.renrorix.chatapp.ui.components

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

internal suspend fun showMicPermissionDialog(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    AlertDialog.Builder(context)
        .setTitle("麦克风权限说明")
        .setMessage("需要使用麦克风录制语音消息发送给对方。您可以随时在系统设置中关闭此权限。")
        .setPositiveButton("授权") { _, _ ->
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        .setNegativeButton("取消", null)
        .setCancelable(false)
        .show()
}
