/*
 * Derives a file name from the given video URL, passing ".mp4" to the helper, and downloads the
 * video through DownloadUtil. It then shows a toast with the same success and failure texts as the
 * image save.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.renrorix.chatapp.util.DownloadUtil

internal class SaveVideoAction(
    private val videoUrl: String,
    private val context: Context
) {
    suspend operator fun invoke() {
        val fileName = DownloadUtil.getFileNameFromUrl(videoUrl, ".mp4")
        val success = DownloadUtil.downloadVideo(context, videoUrl, fileName)
        Toast.makeText(context, if (success) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
    }
}
