/*
 * Downloads the currently previewed image with DownloadUtil and reports the result in a short
 * toast.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.util.DownloadUtil

internal suspend fun saveImagePreview(context: Context, previewMessageState: MutableState<Message?>) {
    // The preview message's content is used as the image URL, so the preview state must be
    // non-null when this runs.
    val imageUrl = getPreviewMessage(previewMessageState)!!.content
    val fileName = DownloadUtil.getFileNameFromUrl(imageUrl, ".jpg")
    val success = DownloadUtil.downloadImage(context, imageUrl, fileName)
    Toast.makeText(
        context,
        if (success) "已保存到相册" else "保存失败",
        Toast.LENGTH_SHORT
    ).show()
}
