/*
 * Uploads files in two ways. Multipart posts go through api, and the url of their payload is
 * returned. The OSS direct upload first asks the server for a presigned target and then PUTs the
 * bytes itself with a separate OkHttp client. Small helpers pick the storage scope, guess the MIME
 * type from the file name, and optionally wrap the body so it reports progress. Each action
 * returns the file's URL as Result.Success or returns a Result.Error.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.OSSPresignRequest
import java.io.File
import java.net.URLConnection
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// ── 文件上传 ──

/** 直传 OSS 用的客户端：不经过 ApiClient（预签名地址自带鉴权），超时与 VideoUploader 相同 */
private val ossClient: OkHttpClient by lazy {
    // Built once, on first use. The long read and write timeouts allow for large video bodies.
    OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()
}

/** 存储范围：显式指定（如 "kefu"）优先，否则群聊为 "group"，其余为 "private" */
private fun uploadScope(scopeOverride: String?, isGroup: Boolean): String =
    scopeOverride ?: if (isGroup) "group" else "private"

/** 按文件名猜测 Content-Type，猜不出时用 fallback */
private fun guessContentType(file: File, fallback: String): String =
    URLConnection.guessContentTypeFromName(file.name) ?: fallback

/** 文件请求体；传入 onProgress 时包一层 ProgressRequestBody 回报 0.0~1.0 的进度 */
private fun fileBody(file: File, contentType: String, onProgress: ((Float) -> Unit)?): RequestBody {
    val body = file.asRequestBody(contentType.toMediaType())
    // The total passed to the wrapper is the file length. For example, after 5 MB of a 20 MB file
    // the callback would get 0.25.
    return if (onProgress != null) UserRepository.ProgressRequestBody(body, file.length(), onProgress) else body
}

/** multipart 的 "file" 部分 */
private fun filePart(file: File, fallbackType: String, onProgress: ((Float) -> Unit)? = null): MultipartBody.Part =
    MultipartBody.Part.createFormData("file", file.name, fileBody(file, guessContentType(file, fallbackType), onProgress))

/**
 * OSS 直传：先向 api/messages/oss_presign 取预签名地址，再把文件 PUT 到 upload_url，
 * 成功后返回 public_url。请求头与 util/VideoUploader.kt 相同。
 */
internal suspend fun UserRepository.uploadToOSSAction(
    file: File,
    type: String,
    scopeOverride: String?,
    isGroup: Boolean,
    chatId: String,
    onProgress: ((Float) -> Unit)?
): Result<String> {
    // The extension keeps a leading dot. A file named "clip" with type video gives ".mp4", while
    // "a.PNG" keeps ".PNG".
    val defaultExt = if (type == "video") "mp4" else "jpg"
    val request = OSSPresignRequest(
        type = type,
        ext = "." + file.extension.ifEmpty { defaultExt },
        scope = uploadScope(scopeOverride, isGroup),
        chat_id = chatId
    )
    // A failed presign returns that Error unchanged, so no PUT is attempted.
    val presign = when (val r = dataCall("获取上传地址失败") { api.getOSSPresignURL(request) }) {
        is Result.Success -> r.data
        is Result.Error -> return r
    }
    // Both URLs have to be non-empty: without upload_url there is nowhere to PUT, and without
    // public_url there is nothing to return.
    if (presign.upload_url.isEmpty() || presign.public_url.isEmpty()) return Result.Error("获取上传地址失败")
    return try {
        // The server's content_type is preferred. Otherwise the type is guessed from the file
        // name, falling back by upload type. The same value sets both the body media type and the
        // header, so they always agree.
        val contentType = presign.content_type.ifEmpty {
            guessContentType(file, if (type == "video") "video/mp4" else "image/jpeg")
        }
        // The request carries only Content-Type and the public-read ACL header. No app token is
        // added, since ossClient is not the ApiClient.
        val putRequest = Request.Builder()
            .url(presign.upload_url)
            .put(fileBody(file, contentType, onProgress))
            .header("Content-Type", contentType)
            .header("x-oss-object-acl", "public-read")
            .build()
        // execute() blocks the calling thread until the upload finishes, and use closes the
        // response. Any non-2xx status becomes text such as "上传失败: 403".
        ossClient.newCall(putRequest).execute().use { response ->
            if (response.isSuccessful) Result.Success(presign.public_url)
            else Result.Error("上传失败: ${response.code}")
        }
    } catch (e: Exception) {
        // Exceptions from the PUT, including timeouts, go through handleNetworkError, the same as
        // in the other actions.
        Result.Error(handleNetworkError(e))
    }
}

/** 上传聊天图片（multipart） */
internal suspend fun UserRepository.uploadMessageImageAction(file: File, isGroup: Boolean): Result<String> =
    dataCall("图片上传失败", { api.uploadImage(uploadScope(null, isGroup), filePart(file, "image/jpeg")) }) { it.url }

/** 上传聊天视频（multipart，可回报进度） */
internal suspend fun UserRepository.uploadMessageVideoAction(
    file: File,
    onProgress: ((Float) -> Unit)?,
    isGroup: Boolean
): Result<String> =
    dataCall("视频上传失败", { api.uploadVideo(uploadScope(null, isGroup), filePart(file, "video/mp4", onProgress)) }) { it.url }

/** 上传语音（multipart，附带时长秒数） */
internal suspend fun UserRepository.uploadMessageVoiceAction(file: File, durationSec: Int, isGroup: Boolean): Result<String> =
    dataCall("语音上传失败", {
        // The duration travels as its own plain-text part. For example, 12 seconds is sent as the
        // text "12" next to the file part.
        api.uploadVoice(
            uploadScope(null, isGroup),
            filePart(file, "audio/mp4"),
            durationSec.toString().toRequestBody("text/plain".toMediaType())
        )
    }) { it.url }

/** 上传动态图片 */
internal suspend fun UserRepository.uploadPostImageAction(file: File): Result<String> =
    dataCall("图片上传失败", { api.uploadPostImage(filePart(file, "image/jpeg")) }) { it.url }
