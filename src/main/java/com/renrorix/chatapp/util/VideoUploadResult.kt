package com.renrorix.chatapp.util

/** 视频上传结果：成功时 url 为公开地址，失败时 error 为原因 */
data class VideoUploadResult(
    val url: String?,
    val error: String?
)
