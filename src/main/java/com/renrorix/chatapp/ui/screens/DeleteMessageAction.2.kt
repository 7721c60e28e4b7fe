package com.renrorix.chatapp.ui.screens

import android.widget.Toast

import com.renrorix.chatapp.service.MessagePollingService

/**
 * 執行刪除訊息操作
 */
class DeleteMessageAction(
    private val message: com.renrorix.chatapp.data.Message,
    private val group: com.renrorix.chatapp.data.GroupChat,
    private val localRepo: com.renrorix.chatapp.data.local.LocalMessageRepository,
    private val context: android.content.Context
) {
    /**
     * Shows Toasts, so it must run on a thread with a Looper, such as the main thread.
     */
    suspend operator fun invoke() {
        val result = com.renrorix.chatapp.network.UserRepository.deleteGroupMessage(message.id)
        // Any non-Success result stops here, so nothing is removed locally. A result that is not
        // an Error shows the generic text.
        if (result !is com.renrorix.chatapp.network.Result.Success) {
            Toast.makeText(context, (result as? com.renrorix.chatapp.network.Result.Error)?.message ?: "删除失败", Toast.LENGTH_SHORT).show()
            return
        }
        // 從 MessagePollingService 的訊息流中移除
        MessagePollingService.removeMessageFromFlow(group.id, message.id)
        localRepo.softDeleteMessageById(message.id)
        Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
    }
}
