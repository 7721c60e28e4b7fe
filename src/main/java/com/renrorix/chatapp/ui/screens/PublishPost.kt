/*
 * Publishes a post in two stages: any selected images are compressed and uploaded in parallel,
 * then the post is created from the trimmed text and the uploaded URLs. Results go back through
 * the caller's state holders: publishing stays true until either return, failures set errorMsg and
 * show a long toast, and success sets auditDialogMsg.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.utils.ImageUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// 发布动态请求
internal suspend fun publishPost(
    context: Context,
    publishing: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    selectedImages: MutableState<List<Uri>>,
    scope: CoroutineScope,
    content: MutableState<String>,
    auditDialogMsg: MutableState<String>,
) {
    publishing.value = true
    errorMsg.value = ""

    val uploadedUrls = mutableListOf<String>()
    var uploadError = ""

    if (selectedImages.value.isNotEmpty()) {
        // 转压缩文件
        val files = selectedImages.value.mapNotNull { ImageUtils.uriToCompressedFile(context, it) }
        // If any image fails to convert, no uploads happen. For example, 3 selected images but
        // only 2 files means the 2 files are deleted and an error is set.
        if (files.size != selectedImages.value.size) {
            files.forEach { it.delete() }
            uploadError = "图片处理失败"
        } else {
            // Uploads run concurrently in the caller-supplied scope
            val results = files.map { file ->
                scope.async { UserRepository.uploadPostImage(file) to file }
            }.awaitAll()

            // awaitAll keeps input order, so the URLs follow the selection order. Each temp file
            // is deleted, and only the first upload error is kept.
            results.forEach { (result, file) ->
                file.delete()
                when (result) {
                    is Result.Success  -> uploadedUrls.add(result.data)
                    is Result.Error    -> if (uploadError.isEmpty()) uploadError = result.message
                }
            }
        }
    }

    if (uploadError.isNotEmpty()) {
        errorMsg.value = uploadError
        Toast.makeText(context, uploadError, Toast.LENGTH_LONG).show()
        publishing.value = false
        return
    }

    // With no images selected, this runs with an empty URL list.
    when (val r = UserRepository.createPost(content.value.trim(), uploadedUrls, "")) {
        is Result.Success  -> auditDialogMsg.value = r.message ?: "发布成功，待审核通过后展示"
        is Result.Error    -> { errorMsg.value = r.message; Toast.makeText(context, r.message, Toast.LENGTH_LONG).show() }
    }

    publishing.value = false
}
