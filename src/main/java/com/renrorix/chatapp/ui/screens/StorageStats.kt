package com.renrorix.chatapp.ui.screens

/** 存储占用统计 */
data class StorageStats(
    val totalSize: Long = 0,
    val messageSize: Long = 0,
    val imageSize: Long = 0,
    val videoSize: Long = 0,
    val voiceSize: Long = 0,
    val stickerSize: Long = 0,
    val cacheSize: Long = 0
)
