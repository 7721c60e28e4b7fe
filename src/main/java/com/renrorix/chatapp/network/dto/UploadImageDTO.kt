package com.renrorix.chatapp.network.dto

// --- 图片/视频/语音上传结果 ---
data class UploadImageDTO(
    val url: String = ""
)
