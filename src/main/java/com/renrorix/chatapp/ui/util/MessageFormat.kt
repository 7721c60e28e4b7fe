/*
 * Turns raw chat message content into short preview text. formatPreview may split off a group
 * sender prefix. formatMessageContent then decides whether the rest is plain text, a voice note,
 * an absolute URL or an uploads path. classifyUrl maps any URL to a media label by its suffix or
 * by words in its path. The object holds no mutable state; the two extension lists are read-only
 * lookup tables.
 */
package com.renrorix.chatapp.ui.util

/**
 * 消息格式化工具
 * 统一 UI 层对消息内容的处理逻辑
 */
object MessageFormat {

    private val videoExtensions = listOf(".mp4", ".mov", ".avi", ".mkv", ".webm", ".3gp", ".m4v", ".flv")
    private val imageExtensions = listOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp")

    /**
     * 格式化消息预览文本
     * - 纯文字消息：去除首尾空白后展示
     * - 图片/视频 URL：显示 [图片] 或 [视频]
     * - 语音 URL|秒数：显示 [语音]
     * - 空内容：显示空字符串
     *
     * @param content 原始消息内容
     * @param isGroup 是否群聊（群聊可能带 "张三: " 前缀）
     * @return 格式化后的预览文本
     */
    fun formatPreview(content: String, isGroup: Boolean = false): String {
        if (content.isBlank()) return ""
        
        // 群聊：提取发送者前缀 "张三: xxx"
        return if (isGroup) {
            val colonIndex = content.indexOf(": ")
            if (colonIndex > 0) {
                val sender = content.substring(0, colonIndex)
                val msg = content.substring(colonIndex + 2)
                "$sender: ${formatMessageContent(msg)}"
            } else {
                formatMessageContent(content)
            }
        } else {
            formatMessageContent(content)
        }
    }

    /**
     * 格式化单条消息内容
     */
    private fun formatMessageContent(content: String): String {
        if (content.isBlank()) return ""
        
        val trimmed = content.trim()
        
        // 检查是否为媒体 URL（带 "|" 的交给下面的语音检查）
        if ((trimmed.startsWith("http://") || trimmed.startsWith("https://")) && !trimmed.contains("|")) {
            return classifyUrl(trimmed)
        }
        
        // 检查是否为语音消息（URL|秒数）
        if (trimmed.contains("|")) {
            val parts = trimmed.split("|")
            if (parts.size >= 2 && parts[0].startsWith("http")) {
                val url = parts[0]
                val duration = parts[1]
                // 如果是数字，判定为语音
                if (duration.toIntOrNull() != null && duration.length <= 3) {
                    return "[语音]"
                }
                return classifyUrl(url)
            }
        }
        
        // 检查是否为相对路径媒体
        if (trimmed.startsWith("/uploads/")) {
            // A scheme and host are prefixed so classifyUrl sees the path as a URL; only its
            // suffix and path words decide the label.
            return classifyUrl("https://placeholder$trimmed")
        }
        
        // 普通文字
        return trimmed
    }

    /**
     * 根据 URL 后缀判断媒体类型
     */
    private fun classifyUrl(url: String): String {
        // The query string and any "|" tail are cut before matching, so "a.JPG?x=1" still ends
        // with ".jpg".
        val lower = url.substringBefore("?").substringBefore("|").lowercase()
        
        // Order matters: extension checks run first, so a ".png" under a video path is still [图片].
        return when {
            videoExtensions.any { lower.endsWith(it) } -> "[视频]"
            imageExtensions.any { lower.endsWith(it) } -> "[图片]"
            lower.contains("/video/") || lower.contains("video") -> "[视频]"
            lower.contains("/image/") || lower.contains("image") -> "[图片]"
            lower.contains("/avatar/") -> "[图片]"
            // 无法判断，过长的 URL 显示为文件
            url.length > 100 -> "[文件]"
            else -> url // 短 URL 保留原文
        }
    }
}
