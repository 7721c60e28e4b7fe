/*
 * Uploads a video file with progress and returns either a playable URL or an error message in a
 * VideoUploadResult. Group uploads go through UserRepository.uploadVideo. Other uploads first ask
 * the API for a presigned OSS URL, then PUT the file there directly with OkHttp, wrapping the body
 * in CountingRequestBody so onProgress follows the bytes written. All work runs on Dispatchers.IO,
 * and caught exceptions become an error result instead of propagating.
 */
package com.renrorix.chatapp.util

import com.renrorix.chatapp.network.ApiClient
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.OSSPresignRequest
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * scope and chatId are used only on the non-group path; a null scope is sent as "private".
 */
suspend fun uploadVideoWithProgress(
    file: File,
    isGroup: Boolean,
    scope: String? = null,
    chatId: String = "",
    onProgress: (Float) -> Unit
): VideoUploadResult = withContext(Dispatchers.IO) {
    try {
        if (isGroup) {
            // The repository's Result is mapped one-to-one: Success carries the URL and Error
            // carries the message.
            val result = UserRepository.uploadVideo(file, isGroup = true, onProgress = onProgress)
            when (result) {
                is com.renrorix.chatapp.network.Result.Success -> {
                    VideoUploadResult(result.data, null)
                }
                is com.renrorix.chatapp.network.Result.Error -> {
                    VideoUploadResult(null, result.message)
                }
            }
        } else {
            // File.extension has no dot, so "clip.mov" gives "mov" and is sent as ".mov"; a name
            // without an extension is sent as ".mp4".
            val ext = file.extension.ifEmpty { "mp4" }
            val request = OSSPresignRequest(
                type = "video",
                ext = ".$ext",
                scope = scope ?: "private",
                chat_id = chatId
            )
            val presignResponse = ApiClient.apiService.getOSSPresignURL(request)
            if (!presignResponse.isSuccessful) {
                // A message from the server's error JSON is preferred, with a generic text as the
                // fallback when none can be read.
                val errorMsg = parsePresignError(presignResponse.errorBody()?.string())
                VideoUploadResult(null, errorMsg ?: "获取上传地址失败")
            } else {
                val data = presignResponse.body()?.data
                val uploadUrl = data?.upload_url
                val publicUrl = data?.public_url
                // The same content type goes into the body's media type and the Content-Type
                // header, so both always agree.
                val contentType = data?.content_type ?: "video/mp4"
                
                // Both URLs are required: one is the PUT target and the other is what the caller
                // gets back.
                if (uploadUrl.isNullOrEmpty() || publicUrl.isNullOrEmpty()) {
                    VideoUploadResult(null, "获取上传地址失败")
                } else {
                    val requestBody = file.asRequestBody(contentType.toMediaType())
                    // onProgress receives the fraction written so far, from 0 to 1.
                    val progressRequestBody = CountingRequestBody(requestBody) { progress ->
                        onProgress(progress)
                    }

                    // Long read and write timeouts let large files finish before OkHttp gives up;
                    // a fresh client is built on every call.
                    val client = OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .build()

                    val putRequest = Request.Builder()
                        .url(uploadUrl)
                        .put(progressRequestBody)
                        .header("Content-Type", contentType)
                        .header("x-oss-object-acl", "public-read")
                        .build()

                    // execute() blocks, which is acceptable on the IO dispatcher; use closes the
                    // response on every branch.
                    client.newCall(putRequest).execute().use { putResponse ->
                        if (putResponse.isSuccessful) {
                            // The caller gets the public URL, never the presigned upload URL.
                            VideoUploadResult(publicUrl, null)
                        } else {
                            VideoUploadResult(null, "上传失败: ${putResponse.code}")
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        VideoUploadResult(null, e.message ?: "网络异常")
    }
}

/**
 * Returns the "error" field, else "message", else null; empty text, invalid JSON or a non-string
 * field also yields null through the catch.
 */
private fun parsePresignError(errorBody: String?): String? {
    if (errorBody.isNullOrEmpty()) return null
    return try {
        val errorJson = com.google.gson.Gson().fromJson(errorBody, com.google.gson.JsonObject::class.java)
        when {
            errorJson.has("error") && !errorJson.get("error").isJsonNull -> {
                errorJson.get("error").asString
            }
            errorJson.has("message") && !errorJson.get("message").isJsonNull -> {
                errorJson.get("message").asString
            }
            else -> null
        }
    } catch (e: Exception) {
        null
    }
}
