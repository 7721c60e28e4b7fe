/*
 * Downloads the image in the currently previewed message, using the message content as the URL. It
 * then shows a short toast saying whether the image was saved to the album or the save failed.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.util.DownloadUtil

internal class SaveImagePreviewAction(
    private val context: Context,
    private val previewMessage: MutableState<Message?>
) {
    suspend operator fun invoke() {
        // Throws if no message is being previewed, so call this only while a preview is showing.
        val msg = previewMessage.value!!
        val url = msg.content
        val fileName = DownloadUtil.getFileNameFromUrl(url, ".jpg")
        val success = DownloadUtil.downloadImage(context, url, fileName)
        Toast.makeText(context, if (success) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
    }
}
