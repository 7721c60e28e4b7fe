/*
 * Sends video messages in the background on GlobalScope. First a local placeholder message is
 * inserted and shown. Then the video is uploaded, with progress scaled into 0 to 0.9, and an
 * optional cover image is uploaded. After that "videoUrl|coverUrl" is sent and the placeholder is
 * replaced with the server's message. Each status change is written to LocalMessageRepository and
 * mirrored into MessagePollingService's in-memory flow so the two stay in step, and every failure
 * goes through markFailed, leaving a FAILED row that retryVideoUpload reuses by ID or
 * deleteFailedVideo removes.
 */
package com.renrorix.chatapp.ui.components

import android.content.Context
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalMessage
import com.renrorix.chatapp.data.local.toLocalMessage
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.ChatMessageDTO
import com.renrorix.chatapp.network.dto.GroupMessageDTO
import com.renrorix.chatapp.service.MessagePollingService
import com.renrorix.chatapp.ui.util.TimeFormat
import com.renrorix.chatapp.util.uploadVideoWithProgress
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 异步视频上传管理器（单例），与 ImageUploadManager 同样的流程：
 * 占位消息（UPLOADING）→ 上传视频（进度 0~0.9）→ 上传封面 → 发送 "视频URL|封面URL" → 用服务端消息替换占位消息；
 * 失败时标记为 FAILED，可重试或删除。
 */
class VideoUploadManager {

    /**
     * A getter over GlobalScope, so upload jobs are not tied to any screen and keep running after
     * the caller leaves. Nothing here cancels them.
     */
    private val appScope get() = GlobalScope

    /**
     * Holds the application context from the latest start or retry call. deleteFailedVideo does
     * nothing while this is still null.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * 异步上传视频并发送消息
     *
     * @param videoFile 本地视频文件
     * @param thumbnailFile 本地封面（可为空）
     * @param duration 时长（秒）
     */
    fun startVideoUpload(
        context: Context,
        videoFile: File,
        thumbnailFile: File?,
        duration: Int,
        chatId: String,
        isGroup: Boolean
    ) {
        appContext = context.applicationContext
        // The ID joins the current milliseconds with the last three digits of nanoTime, e.g.
        // video_pending_<millis>_417, which lowers the chance that two quick sends collide.
        val pendingMsgId = "video_pending_${System.currentTimeMillis()}_${System.nanoTime() % 1000}"
        val now = TimeFormat.nowString()
        // senderId, senderName and senderAvatar fall back to empty strings when the session has no
        // value. localThumbnailPath is empty when there is no cover file.
        val pendingMsg = LocalMessage(
            messageId = pendingMsgId,
            chatId = chatId,
            senderId = SessionManager.getUserId() ?: "",
            senderName = SessionManager.getName() ?: "",
            senderAvatar = SessionManager.getAvatar() ?: "",
            content = videoFile.absolutePath,  // 临时使用本地路径作为占位（重试时按此路径读取文件）
            type = "video",
            sendTime = now,
            isSelf = true,
            localVideoPath = videoFile.absolutePath,
            localThumbnailPath = thumbnailFile?.absolutePath ?: "",
            uploadStatus = "UPLOADING",
            uploadProgress = 0f
        )
        appScope.launch(Dispatchers.IO) {
            val repo = LocalMessageRepository.getInstance(appContext ?: context)
            // The flow is updated before the database insert, so the bubble appears without
            // waiting for the write.
            MessagePollingService.appendMessageToFlow(chatId, pendingMsg)
            repo.insertMessage(pendingMsg)
            // Only a group chat gets its last-message preview set here. A one-to-one preview is
            // set only after a successful send.
            if (isGroup) {
                repo.updateGroupChatLastMessage(chatId, "[视频]", now, 0)
            }
            // upload runs in the same IO coroutine after the insert, so the placeholder row
            // already exists when progress and status updates target its ID.
            upload(repo, pendingMsgId, videoFile, thumbnailFile, chatId, isGroup)
        }
    }

    /**
     * 重试上传失败的视频消息（复用原消息 ID）
     */
    fun retryVideoUpload(
        context: Context,
        localMsgId: String,
        videoFile: File,
        thumbnailFile: File?,
        duration: Int,
        chatId: String,
        isGroup: Boolean
    ) {
        appContext = context.applicationContext
        appScope.launch(Dispatchers.IO) {
            val repo = LocalMessageRepository.getInstance(appContext ?: context)
            // Status and progress are reset in both the database and the flow before uploading
            // again. The old failure reason is cleared only in the flow.
            repo.updateMessageUploadStatus(localMsgId, "UPLOADING")
            repo.updateMessageUploadProgress(localMsgId, 0f)
            MessagePollingService.updateMessageInFlow(chatId, localMsgId) {
                it.copy(uploadStatus = "UPLOADING", uploadProgress = 0f, uploadFailReason = "")
            }
            // When no cover file is passed, the cover path is taken from the original placeholder
            // by scanning that chat's messages. A missing or empty path means no cover.
            val thumb = thumbnailFile ?: repo.messageDao.getMessagesByChatIdSync(chatId)
                .find { it.messageId == localMsgId }?.localThumbnailPath?.takeIf { it.isNotEmpty() }?.let { File(it) }
            upload(repo, localMsgId, videoFile, thumb, chatId, isGroup)
        }
    }

    private suspend fun upload(
        repo: LocalMessageRepository,
        msgId: String,
        videoFile: File,
        thumbnailFile: File?,
        chatId: String,
        isGroup: Boolean
    ) {
        try {
            // Each progress value is clamped to 0..1 and scaled by 0.9, leaving the last tenth for
            // the cover and the send, e.g. 0.5 shows as 0.45. These updates go to the flow only,
            // not to the database.
            val uploadResult = uploadVideoWithProgress(videoFile, isGroup, chatId = chatId) { progress ->
                val p = progress.coerceIn(0f, 1f) * 0.9f
                MessagePollingService.updateMessageInFlow(chatId, msgId) { it.copy(uploadProgress = p) }
            }
            val videoUrl = uploadResult.url
            // A null or empty URL means failure. An error mentioning 违规, 违禁 or 拦截 becomes a single
            // content-blocked message, an empty error becomes a generic message, and any other
            // text is shown as it is.
            if (videoUrl.isNullOrEmpty()) {
                val rawMsg = uploadResult.error ?: ""
                val errMsg = when {
                    rawMsg.contains("违规") || rawMsg.contains("违禁") || rawMsg.contains("拦截") -> "视频内容违规，已被拦截"
                    rawMsg.isEmpty() -> "上传失败"
                    else -> rawMsg
                }
                markFailed(repo, msgId, chatId, errMsg)
                return
            }
            // Progress 0.9 is saved to the database once the video is uploaded, so a reload shows
            // the same stage as the flow.
            repo.updateMessageUploadProgress(msgId, 0.9f)
            MessagePollingService.updateMessageInFlow(chatId, msgId) { it.copy(uploadProgress = 0.9f) }

            // 封面上传失败不影响发送，只是没有封面
            val coverUrl = if (thumbnailFile != null && thumbnailFile.exists()) {
                (UserRepository.uploadImage(thumbnailFile, isGroup, chatId) as? Result.Success)?.data ?: ""
            } else ""
            // The two URLs are joined with a pipe. Without a cover, the content ends with a bare
            // pipe, e.g. "url|".
            val content = "$videoUrl|$coverUrl"
            val sendResult = if (isGroup) {
                UserRepository.sendGroupMessage(groupId = chatId, content = content, type = "video")
            } else {
                UserRepository.sendMessage(chatId = chatId, content = content, type = "video")
            }
            when (sendResult) {
                is Result.Success -> {
                    // The server reply is converted according to its DTO type. Any other type
                    // gives null, and then none of the replacement steps below run.
                    val serverMessage: LocalMessage? = when (val dto = sendResult.data) {
                        is ChatMessageDTO -> dto.toLocalMessage(chatId)
                        is GroupMessageDTO -> dto.toLocalMessage(chatId)
                        else -> null
                    }
                    serverMessage?.let {
                        // The local video path is copied onto the server message, so the bubble
                        // can still use the local file.
                        val withLocal = it.copy(localVideoPath = videoFile.absolutePath)
                        // Removing and then appending swaps the placeholder for the server message
                        // in the flow. replacePendingMessageWithServer makes the same swap in the
                        // database.
                        MessagePollingService.removeMessageFromFlow(chatId, msgId)
                        MessagePollingService.appendMessageToFlow(chatId, withLocal)
                        repo.replacePendingMessageWithServer(msgId, withLocal)
                        if (isGroup) {
                            // The preview time comes from the server's sendTime, not from the
                            // placeholder's local time.
                            repo.updateGroupChatLastMessage(chatId, "[视频]", it.sendTime, 0)
                        } else {
                            repo.updateChatLastMessage(chatId, "[视频]", it.sendTime, 0)
                        }
                    }
                }
                is Result.Error -> markFailed(repo, msgId, chatId, sendResult.message)
            }
        } catch (e: Exception) {
            // Any exception from the upload, the cover upload or the send ends here. It marks the
            // message failed, with fallback text when the exception has no message.
            e.printStackTrace()
            markFailed(repo, msgId, chatId, e.message ?: "网络异常")
        }
    }

    private suspend fun markFailed(repo: LocalMessageRepository, msgId: String, chatId: String, errMsg: String) {
        // Writes the failure to the database, then mirrors FAILED, zero progress and the reason
        // into the flow so the bubble can offer retry or delete.
        repo.updateMessageUploadFailed(msgId, errMsg)
        MessagePollingService.updateMessageInFlow(chatId, msgId) {
            it.copy(uploadStatus = "FAILED", uploadProgress = 0f, uploadFailReason = errMsg)
        }
    }

    /**
     * 删除失败的视频消息
     */
    fun deleteFailedVideo(localMsgId: String, chatId: String = "") {
        appScope.launch(Dispatchers.IO) {
            try {
                // Returns quietly if no start or retry call has set appContext yet. Errors during
                // deletion are only printed.
                val repo = LocalMessageRepository.getInstance(appContext ?: return@launch)
                repo.physicalDeleteMessageById(localMsgId)
                // The flow is updated only when a chatId is given. With the default empty chatId,
                // only the database row is removed.
                if (chatId.isNotEmpty()) {
                    MessagePollingService.removeMessageFromFlow(chatId, localMsgId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        @Volatile
        private var instance: VideoUploadManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each creating one.
         */
        fun getInstance(): VideoUploadManager {
            return instance ?: synchronized(this) {
                instance ?: VideoUploadManager().also { instance = it }
            }
        }
    }
}
