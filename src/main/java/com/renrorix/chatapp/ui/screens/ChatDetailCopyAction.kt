/*
 * Copies a message's content to the system clipboard as plain text, then shows a short toast.
 */
package com.renrorix.chatapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.renrorix.chatapp.data.Message

internal class ChatDetailCopyAction(
    private val context: Context,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Setting the primary clip replaces whatever was on the clipboard before, and only the
        // content is copied.
        clip.setPrimaryClip(ClipData.newPlainText("消息", message.content))
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }
}
