/*
 * Shows a short toast reporting that recording failed to start.
 */
package com.renrorix.chatapp.ui.components

import android.content.Context
import android.widget.Toast

internal suspend fun showRecordStartFailedToast(context: Context) {
    Toast.makeText(context, "录音启动失败，请检查麦克风权限", Toast.LENGTH_SHORT).show()
}
