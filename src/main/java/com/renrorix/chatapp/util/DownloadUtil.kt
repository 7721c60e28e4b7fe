/*
 * Saves a remote or local image or video into the shared gallery through MediaStore. downloadImage
 * and downloadVideo differ only in MIME type, collection and folder, and both run saveToGallery on
 * the IO dispatcher. That function inserts a MediaStore row first, then streams the bytes into it,
 * and returns true only after the copy ends. Failures give false instead of throwing.
 */
package com.renrorix.chatapp.util

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/** 下载图片/视频并保存到系统相册 */
object DownloadUtil {
    /**
     * Created on the first download and reused by all later ones.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /** 从 URL 取文件名，没有扩展名时补上 defaultExt */
    fun getFileNameFromUrl(url: String, defaultExt: String): String {
        val name = url.substringBefore("?").substringAfterLast('/')
        return when {
            name.isEmpty() -> "chat_${System.currentTimeMillis()}$defaultExt"
            name.contains(".") -> name
            else -> name + defaultExt
        }
    }

    suspend fun downloadImage(context: Context, url: String, fileName: String): Boolean =
        saveToGallery(context, url, fileName, "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES)

    suspend fun downloadVideo(context: Context, url: String, fileName: String): Boolean =
        saveToGallery(context, url, fileName, "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES)

    private suspend fun saveToGallery(
        context: Context,
        url: String,
        fileName: String,
        mimeType: String,
        collection: android.net.Uri,
        directory: String
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
            }
            val resolver = context.contentResolver
            // The row exists before any bytes are fetched, which is why a failed HTTP status
            // deletes it again.
            val target = resolver.insert(collection, values) ?: return@withContext false
            val input = if (url.startsWith("http://") || url.startsWith("https://")) {
                val response = client.newCall(Request.Builder().url(url).build()).execute()
                if (!response.isSuccessful) {
                    response.close()
                    resolver.delete(target, null, null)
                    return@withContext false
                }
                response.body?.byteStream() ?: return@withContext false
            } else {
                java.io.File(url.removePrefix("file://")).inputStream()
            }
            input.use { inp ->
                resolver.openOutputStream(target)?.use { out -> inp.copyTo(out) } ?: return@withContext false
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
