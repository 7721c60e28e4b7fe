/*
 * Upload state of a media message; LocalMessage stores these names as strings.
 */
package com.renrorix.chatapp.data

// 媒体消息上传状态
enum class UploadStatus {
    NONE,
    UPLOADING,
    FAILED
}
