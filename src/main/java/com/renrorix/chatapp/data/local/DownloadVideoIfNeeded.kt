/*
 * Downloads a message's video to a local file named from the message id and the URL's extension.
 * An existing non-empty file is returned as is. Otherwise the response body is copied to the file
 * and the path is saved through messageDao. It returns null on a non-success response or any
 * exception.
 */
package com.renrorix.chatapp.data.local

import okhttp3.Request
import java.io.FileOutputStream

internal suspend fun LocalMessageRepository.downloadVideoIfNeeded(
        serverUrl: String,
        messageId: String
    ): String? {
        val ext =
            try {
                val u = serverUrl.substringBefore("?")
                val i = u.lastIndexOf('.')
                // A dot before the last "/" belongs to the host or a folder, not to the file.
                if (i > u.lastIndexOf('/')) u.substring(i) else ".mp4"
            } catch (_: Exception) {
                ".mp4"
            }
        val out = getVideoFile(messageId, ext)
        // A cached file is returned without a DAO update.
        if (out.exists() && out.length() > 0) return out.absolutePath
        return try {
            val req = Request.Builder().url(serverUrl).build()
            val resp = okHttpClient.newCall(req).execute()
            if (!resp.isSuccessful) { resp.close(); return null }
            resp.body?.byteStream()?.use { input -> FileOutputStream(out).use { output -> input.copyTo(output) } }
            messageDao.updateLocalVideoPath(messageId, out.absolutePath)
            out.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
