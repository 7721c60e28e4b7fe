/*
 * Copies a picked content Uri into cacheDir under a media_ name, the prefix StorageScreen sorts
 * by.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File

/**
 * 把选中的 content:// 文件复制到 cacheDir，返回副本；读取失败返回 null。
 * 扩展名取自 MIME 类型，取不到时用 defaultExt。
 */
internal fun uriToFile(context: Context, uri: Uri, defaultExt: String = ".jpg"): File? {
    return try {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        // MimeTypeMap returns the extension without a dot, so image/png becomes .png; an unknown
        // type falls back to defaultExt.
        val ext = context.contentResolver.getType(uri)
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?.let { ".$it" } ?: defaultExt
        val file = File(context.cacheDir, "media_${System.currentTimeMillis()}$ext")
        input.use { i -> file.outputStream().use { o -> i.copyTo(o) } }
        file
    } catch (e: Exception) {
        null
    }
}
