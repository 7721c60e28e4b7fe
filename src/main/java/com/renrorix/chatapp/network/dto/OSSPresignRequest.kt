package com.renrorix.chatapp.network.dto

// --- OSS 直传签名 ---
data class OSSPresignRequest(
    val type: String,        // 文件类型
    val ext: String,         // 文件扩展名
    val scope: String = "private",   // 存储范围
    val chat_id: String = ""         // 聊天 ID
)
