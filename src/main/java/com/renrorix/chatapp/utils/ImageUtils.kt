/*
 * Shrinks images before upload by decoding at a power-of-two sample size and re-encoding as JPEG.
 * Both functions first read only the bounds, then double the sample until the longer side divided
 * by it is at most MAX_SIDE, then decode and write a new file. compressImageFile falls back to the
 * unchanged input, and uriToCompressedFile to null.
 */
package com.renrorix.chatapp.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** 图片处理工具 */
object ImageUtils {
    private const val MAX_SIDE = 1920
    private const val JPEG_QUALITY = 80

    /**
     * 压缩图片：长边缩到 1920 以内、JPEG 80 质量，写入同目录的临时文件。
     * GIF 或无法解码的文件原样返回。
     */
    fun compressImageFile(file: File): File {
        if (file.extension.equals("gif", ignoreCase = true)) return file
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return file
        var sample = 1
        // Example 4000x3000: 4000/1 and 4000/2 both exceed 1920, 4000/4 = 1000 does not, so sample
        // is 4 and the bitmap is about 1000x750, well under MAX_SIDE.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return file
        val out = File(file.parentFile, "cmp_${System.currentTimeMillis()}.jpg")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        bitmap.recycle()
        return out
    }

    /**
     * 把选中的图片（content:// 或 file:// Uri）解码后同样缩到长边 1920 以内、JPEG 80 质量，写入缓存目录的临时文件。
     * 读取或解码失败时返回 null。调用方上传后负责删除该文件。
     */
    fun uriToCompressedFile(context: Context, uri: Uri): File? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // If the bounds read fails, outWidth and outHeight are not positive, so the loop does not
        // run and sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
        if (bitmap == null) {
            null
        } else {
            val out = File.createTempFile("post_", ".jpg", context.cacheDir)
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            bitmap.recycle()
            out
        }
    } catch (e: Exception) {
        null
    }
}
