/*
 * Copies a message's content to the system clipboard as plain text and confirms with a short
 * toast. Because the class is a no-argument function, it can be passed straight in as a click
 * callback.
 */
package com.renrorix.chatapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.renrorix.chatapp.data.Message

internal class CopyMessageAction(
    private val context: Context,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("消息", message.content)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }
}
