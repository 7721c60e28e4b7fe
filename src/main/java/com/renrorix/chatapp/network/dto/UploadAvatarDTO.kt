package com.renrorix.chatapp.network.dto

// --- 头像上传结果 ---
data class UploadAvatarDTO(
    val url: String = ""
)
