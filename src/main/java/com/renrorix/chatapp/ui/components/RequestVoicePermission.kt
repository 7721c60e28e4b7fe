/*
 * Gates entry into voice mode. A member check runs first; if audio permission is already held,
 * voice mode turns on at once, otherwise a dialog offers to launch the system RECORD_AUDIO
 * request.
 */
package com.renrorix.chatapp.ui.components

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private suspend fun requestVoicePermission(
    context: Context,
    isGroup: Boolean,
    peerIsMember: Boolean,
    showMemberDialog: MutableState<Boolean>,
    hasAudioPermission: MutableState<Boolean>,
    isVoiceMode: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // Returns early when the member check fails, so neither permission nor voice mode is touched.
    if (!checkMemberPermission(isGroup, peerIsMember, showMemberDialog)) return

    if (checkAudioPermission(context, hasAudioPermission)) {
        isVoiceMode.value = true
    } else {
        // The dialog cannot be dismissed by tapping outside it, and cancelling leaves voice mode
        // off.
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
}
