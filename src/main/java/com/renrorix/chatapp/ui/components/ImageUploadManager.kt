/*
 * Sends a picture as a chat message and keeps the chat view and the local database showing its
 * progress. `startImageUpload` adds a placeholder message, then compresses the file, uploads it
 * and sends the returned URL as an image message, marking progress 0.3 and 0.8 on the way. On
 * success it swaps the placeholder for the server's message; on any failure it marks the message
 * FAILED with a reason. `retryImageUpload` reruns the same steps on an existing message id, and
 * `deleteFailedImage` removes one. Every step writes both the repository and
 * `MessagePollingService`'s flow so the two stay in step, and the shared application context is
 * kept in a volatile field for later calls.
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
import com.renrorix.chatapp.utils.ImageUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 异步图片上传管理器（单例）
 *
 * 职责：
 * 1. 创建占位消息入库并追加到 Flow
 * 2. 分步：压缩(30%) → 上传(80%) → 发消息 → 用服务端消息替换占位消息
 * 3. 失败时更新消息状态为 FAILED 并记录错误信息
 * 4. 支持重试/删除失败图片消息
 *
 * 线程安全设计：
 * - 文件I/O操作在IO线程执行（ImageUtils.compressImageFile）
 * - Flow操作在IO线程执行（MessagePollingService.appendMessageToFlow）
 * - UI回调通过 withContext(Dispatchers.Main) 调度
 */
class ImageUploadManager {

    /**
     * Each access returns `GlobalScope`, so launched jobs are not bound to any screen's lifecycle
     * and keep running after the caller is gone.
     */
    private val appScope get() = GlobalScope

    /**
     * Volatile because it is written on the caller's thread and read inside IO coroutines.
     */
    @Volatile
    private var appContext: Context? = null

    /** 存储外部传入的 context，用于 retry/delete 等需要 context 的操作 */
    fun attachContext(context: Context) {
        // Storing the application context rather than the passed one avoids holding on to a
        // short-lived context such as an Activity.
        appContext = context.applicationContext
    }

    /**
     * 异步上传图片并发送消息
     *
     * 流程说明：
     * 1. 创建状态为 UPLOADING 的占位消息，追加到 Flow 并入库
     * 2. 依次压缩、上传、发送消息，并逐步更新上传进度
     * 3. 任一步失败时更新消息状态为 FAILED
     *
     * @param context 应用上下文
     * @param imageFile 原始图片文件
     * @param chatId 当前聊天ID
     * @param isGroup 是否群聊
     * @param isBurnAfterRead 是否阅后即焚
     * @param onSuccess 发送完成后在主线程回调
     */
    fun startImageUpload(
        context: Context,
        imageFile: File,
        chatId: String,
        isGroup: Boolean,
        isBurnAfterRead: Boolean,
        onSuccess: (() -> Unit)? = null
    ) {
        // 缓存 context，供后续 retry/delete 使用
        this.appContext = context.applicationContext
        // The placeholder id joins the wall-clock milliseconds with the last three digits of the
        // nano clock, so two picks in the same millisecond usually differ; for example, 1000 ms
        // and a nano reading ending in 042 give "img_pending_1000_42".
        val pendingMsgId = "img_pending_${System.currentTimeMillis()}_${System.nanoTime() % 1000}"
        val now = TimeFormat.nowString()
        // Missing session values become empty strings rather than null, so the placeholder can
        // always be built.
        val userId = SessionManager.getUserId() ?: ""
        val userName = SessionManager.getName() ?: ""
        val userAvatar = SessionManager.getAvatar() ?: ""

        // The placeholder stores the local path both as content and as localImagePath, so the
        // picture can be shown before any URL exists.
        val pendingMsg = LocalMessage(
            messageId = pendingMsgId,
            chatId = chatId,
            senderId = userId,
            senderName = userName,
            senderAvatar = userAvatar,
            content = imageFile.absolutePath,  // 临时使用本地路径作为占位
            type = "image",
            sendTime = now,
            isBurnAfterRead = isBurnAfterRead,
            localImagePath = imageFile.absolutePath,
            uploadStatus = "UPLOADING",
            uploadProgress = 0f
        )

        appScope.launch(Dispatchers.IO) {
            try {
                // Falls back to the passed context if the cached one is still null.
                val repo = LocalMessageRepository.getInstance(appContext ?: context)
                // The placeholder reaches the flow before it is stored, so the chat view shows it
                // without waiting for the database write.
                MessagePollingService.appendMessageToFlow(chatId, pendingMsg)
                repo.insertMessage(pendingMsg)

                if (isGroup) {
                    // Only group chats get their last-message preview updated at this point; a
                    // private chat's preview changes only after the server accepts the message.
                    repo.updateGroupChatLastMessage(chatId, "[图片]", now, 0)
                }

                val tempFile = ImageUtils.compressImageFile(imageFile)
                // Progress is written to the repository and to the flow with the same value, so a
                // reload from the database matches what was shown.
                repo.updateMessageUploadProgress(pendingMsgId, 0.3f)
                MessagePollingService.updateMessageInFlow(chatId, pendingMsgId) {
                    it.copy(uploadProgress = 0.3f)
                }

                // The compressed temp file is uploaded, not the original.
                val uploadResult = UserRepository.uploadImage(tempFile, isGroup, chatId)
                when (uploadResult) {
                    is Result.Success -> {
                        repo.updateMessageUploadProgress(pendingMsgId, 0.8f)
                        MessagePollingService.updateMessageInFlow(chatId, pendingMsgId) {
                            it.copy(uploadProgress = 0.8f)
                        }

                        // On success the upload result's data is the image URL that becomes the
                        // message content.
                        val realImageUrl = uploadResult.data
                        val sendResult = if (isGroup) {
                            UserRepository.sendGroupMessage(groupId = chatId, content = realImageUrl, type = "image", isBurnAfterRead = isBurnAfterRead)
                        } else {
                            UserRepository.sendMessage(chatId = chatId, content = realImageUrl, type = "image", isBurnAfterRead = isBurnAfterRead)
                        }

                        when (sendResult) {
                            is Result.Success -> {
                                // The send result can be a private or a group DTO; any other type
                                // yields null, and then no replacement is made and the placeholder
                                // is left as it is.
                                val serverMessage: LocalMessage? = when (val dto = sendResult.data) {
                                    is ChatMessageDTO -> dto.toLocalMessage(chatId)
                                    is GroupMessageDTO -> dto.toLocalMessage(chatId)
                                    else -> null
                                }
                                serverMessage?.let {
                                    // The placeholder is removed from the flow before the server
                                    // message is appended, so the chat never shows both.
                                    MessagePollingService.removeMessageFromFlow(chatId, pendingMsgId)
                                    MessagePollingService.appendMessageToFlow(chatId, it)
                                    // The database row keyed by the placeholder id is replaced
                                    // with the server message, so later polls see the server id.
                                    repo.replacePendingMessageWithServer(pendingMsgId, it)
                                    if (isGroup) {
                                        repo.updateGroupChatLastMessage(chatId, "[图片]", it.sendTime, 0)
                                    } else {
                                        repo.updateChatLastMessage(chatId, "[图片]", it.sendTime, 0)
                                    }
                                }
                            }
                            is Result.Error -> {
                                // A null server message falls back to a generic send-failure text.
                                val errMsg = sendResult.message ?: "消息发送失败"
                                repo.updateMessageUploadFailed(pendingMsgId, errMsg)
                                MessagePollingService.updateMessageInFlow(chatId, pendingMsgId) {
                                    it.copy(uploadStatus = "FAILED", uploadProgress = 0f, uploadFailReason = errMsg)
                                }
                                // Returning here skips the `onSuccess` callback, which runs only
                                // when both upload and send succeed.
                                return@launch
                            }
                        }
                    }
                    is Result.Error -> {
                        // The error text is mapped: any of three keywords gives a fixed
                        // content-blocked message, an empty or null message gives a generic upload
                        // failure, and anything else is shown as-is. For example, a message
                        // containing "违规" becomes "图片内容违规，已被拦截".
                        val rawMsg = uploadResult.message ?: ""
                        val errMsg = when {
                            rawMsg.contains("违规") || rawMsg.contains("违禁") || rawMsg.contains("拦截") ->
                                "图片内容违规，已被拦截"
                            rawMsg.isEmpty() ->
                                "上传失败"
                            else -> rawMsg
                        }
                        repo.updateMessageUploadFailed(pendingMsgId, errMsg)
                        MessagePollingService.updateMessageInFlow(chatId, pendingMsgId) {
                            it.copy(uploadStatus = "FAILED", uploadProgress = 0f, uploadFailReason = errMsg)
                        }
                        // Same early exit as a send failure: the message stays FAILED and no
                        // success callback fires.
                        return@launch
                    }
                }

                // The callback is switched to the main thread because callers may touch UI from
                // it.
                withContext(Dispatchers.Main) {
                    onSuccess?.invoke()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val repo = LocalMessageRepository.getInstance(appContext ?: context)
                // An exception without a message is shown as a generic network error.
                val errMsg = e.message ?: "网络异常"
                repo.updateMessageUploadFailed(pendingMsgId, errMsg)
                MessagePollingService.updateMessageInFlow(chatId, pendingMsgId) {
                    it.copy(uploadStatus = "FAILED", uploadProgress = 0f, uploadFailReason = errMsg)
                }
            }
        }
    }

    /**
     * 重试上传失败的图片消息
     */
    fun retryImageUpload(
        context: Context,
        localMsgId: String,
        imageFile: File,
        chatId: String,
        isGroup: Boolean,
        isBurnAfterRead: Boolean,
        onSuccess: (() -> Unit)? = null
    ) {
        // Refreshes the cached context, so a later delete works even if no upload started in this
        // process.
        attachContext(context)
        appScope.launch(Dispatchers.IO) {
            try {
                val repo = LocalMessageRepository.getInstance(appContext ?: context)
                // Retry reuses the existing message id instead of creating a new placeholder, and
                // resets its stored and shown status and progress.
                repo.updateMessageUploadStatus(localMsgId, "UPLOADING")
                // Progress is reset to 0 and the fail reason is cleared in the flow, so the
                // message no longer shows the previous error while retrying.
                repo.updateMessageUploadProgress(localMsgId, 0f)
                MessagePollingService.updateMessageInFlow(chatId, localMsgId) {
                    it.copy(uploadStatus = "UPLOADING", uploadProgress = 0f, uploadFailReason = "")
                }

                // The original file is compressed again; nothing from the failed attempt is
                // reused.
                val tempFile = ImageUtils.compressImageFile(imageFile)
                repo.updateMessageUploadProgress(localMsgId, 0.3f)
                MessagePollingService.updateMessageInFlow(chatId, localMsgId) {
                    it.copy(uploadProgress = 0.3f)
                }

                // From here on, the steps and the error mapping mirror `startImageUpload`, keyed
                // by `localMsgId` instead of a fresh placeholder id.
                val uploadResult = UserRepository.uploadImage(tempFile, isGroup, chatId)
                when (uploadResult) {
                    is Result.Success -> {
                        repo.updateMessageUploadProgress(localMsgId, 0.8f)
                        MessagePollingService.updateMessageInFlow(chatId, localMsgId) {
                            it.copy(uploadProgress = 0.8f)
                        }

                        val realImageUrl = uploadResult.data
                        val sendResult = if (isGroup) {
                            UserRepository.sendGroupMessage(groupId = chatId, content = realImageUrl, type = "image", isBurnAfterRead = isBurnAfterRead)
                        } else {
                            UserRepository.sendMessage(chatId = chatId, content = realImageUrl, type = "image", isBurnAfterRead = isBurnAfterRead)
                        }

                        when (sendResult) {
                            is Result.Success -> {
                                val serverMessage: LocalMessage? = when (val dto = sendResult.data) {
                                    is ChatMessageDTO -> dto.toLocalMessage(chatId)
                                    is GroupMessageDTO -> dto.toLocalMessage(chatId)
                                    else -> null
                                }
                                // On success the retried message's id is replaced by the server's,
                                // exactly as a placeholder is on first send.
                                serverMessage?.let {
                                    MessagePollingService.removeMessageFromFlow(chatId, localMsgId)
                                    MessagePollingService.appendMessageToFlow(chatId, it)
                                    repo.replacePendingMessageWithServer(localMsgId, it)
                                    if (isGroup) {
                                        repo.updateGroupChatLastMessage(chatId, "[图片]", it.sendTime, 0)
                                    } else {
                                        repo.updateChatLastMessage(chatId, "[图片]", it.sendTime, 0)
                                    }
                                }
                            }
                            is Result.Error -> {
                                val errMsg = sendResult.message ?: "消息发送失败"
                                repo.updateMessageUploadFailed(localMsgId, errMsg)
                                MessagePollingService.updateMessageInFlow(chatId, localMsgId) {
                                    it.copy(uploadStatus = "FAILED", uploadProgress = 0f, uploadFailReason = errMsg)
                                }
                                return@launch
                            }
                        }
                    }
                    is Result.Error -> {
                        val rawMsg = uploadResult.message ?: ""
                        val errMsg = when {
                            rawMsg.contains("违规") || rawMsg.contains("违禁") || rawMsg.contains("拦截") ->
                                "图片内容违规，已被拦截"
                            rawMsg.isEmpty() ->
                                "上传失败"
                            else -> rawMsg
                        }
                        repo.updateMessageUploadFailed(localMsgId, errMsg)
                        MessagePollingService.updateMessageInFlow(chatId, localMsgId) {
                            it.copy(uploadStatus = "FAILED", uploadProgress = 0f, uploadFailReason = errMsg)
                        }
                        return@launch
                    }
                }

                // The success callback runs on the main thread only when both upload and send
                // succeed.
                withContext(Dispatchers.Main) {
                    onSuccess?.invoke()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception during the retry leaves the message FAILED again with the new
                // reason.
                val repo = LocalMessageRepository.getInstance(appContext ?: context)
                val errMsg = e.message ?: "网络异常"
                repo.updateMessageUploadFailed(localMsgId, errMsg)
                MessagePollingService.updateMessageInFlow(chatId, localMsgId) {
                    it.copy(uploadStatus = "FAILED", uploadProgress = 0f, uploadFailReason = errMsg)
                }
            }
        }
    }

    /**
     * 删除失败的图片消息
     */
    fun deleteFailedImage(localMsgId: String, chatId: String = "") {
        // The delete runs on the IO dispatcher and returns without doing anything if no context
        // has been cached yet.
        appScope.launch(Dispatchers.IO) {
            try {
                val repo = LocalMessageRepository.getInstance(appContext ?: return@launch)
                // The row is removed from the database outright, not flagged as deleted.
                repo.physicalDeleteMessageById(localMsgId)
                // With the default empty chatId, only the database row is removed and the flow
                // still shows the message until it is reloaded.
                if (chatId.isNotEmpty()) {
                    MessagePollingService.removeMessageFromFlow(chatId, localMsgId)
                }
            } catch (e: Exception) {
                // Errors are only printed; the caller is not told whether the delete happened.
                e.printStackTrace()
            }
        }
    }

    /**
     * The single shared manager is created lazily with double-checked locking; the volatile field
     * makes a finished instance visible to other threads without taking the lock.
     */
    companion object {
        @Volatile
        private var instance: ImageUploadManager? = null

        fun getInstance(): ImageUploadManager {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both missed the
                // first check from creating two instances.
                instance ?: ImageUploadManager().also { instance = it }
            }
        }
    }
}
