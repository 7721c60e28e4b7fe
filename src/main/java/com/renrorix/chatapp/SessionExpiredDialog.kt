/*
 * Shows a blocking session-expired alert with a single OK button. Building and showing the dialog
 * is queued onto the main looper.
 */
package com.renrorix.chatapp

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * 登录过期提示（系统原生对话框）。心跳线程上调用，切到主线程再显示。
 */
internal fun showSessionExpiredNativeDialog(context: Context, errorMsg: String) {
    Handler(Looper.getMainLooper()).post {
        // Not cancelable, so only the button closes it. A blank errorMsg falls back to the default
        // message.
        AlertDialog.Builder(context)
            .setTitle("登录已过期")
            .setMessage(errorMsg.ifBlank { "您的登录已失效，请重新登录" })
            .setCancelable(false)
            .setPositiveButton("确定", null)
            .show()
    }
}
