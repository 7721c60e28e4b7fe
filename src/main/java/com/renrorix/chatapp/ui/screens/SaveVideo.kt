/*
 * Downloads a video from its URL with DownloadUtil, passing .mp4 when deriving the file name, and
 * then shows a short success or failure toast.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import com.renrorix.chatapp.util.DownloadUtil

internal suspend fun saveVideo(videoUrl: String, context: Context) {
    val fileName = DownloadUtil.getFileNameFromUrl(videoUrl, ".mp4")
    val success = DownloadUtil.downloadVideo(context, videoUrl, fileName)
    Toast.makeText(
        context,
        if (success) "已保存到相册" else "保存失败",
        Toast.LENGTH_SHORT
    ).show()
}
