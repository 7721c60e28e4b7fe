/*
 * Deletes one message from a direct chat or from a group. The server delete runs first. Only on
 * success is the message removed from the polling service's flow, soft-deleted in the local
 * repository, and a short toast shown. On failure the error's message is shown, or a fallback text
 * when there is none, and local state is left as it was.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.service.MessagePollingService

class DeleteMessageAction(
    private val message: Message,
    private val chat: Chat,
    private val localRepo: LocalMessageRepository,
    private val context: Context
) {
    suspend operator fun invoke() {
        val result = UserRepository.deleteMessage(message.id)
        when (result) {
            is Result.Success -> {
                // 通知轮询服务移除
                MessagePollingService.removeMessageFromFlow(chat.id, message.id)
                // 软删除
                localRepo.softDeleteMessageById(message.id)
                Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Every non-success result lands here. The as? cast gives null for variants other
                // than Error, so those show the fallback text.
                val errorMsg = (result as? Result.Error)?.message ?: "删除失败"
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * 執行刪除訊息操作
 */
class GroupDeleteMessageAction(
    private val message: com.renrorix.chatapp.data.Message,
    private val group: com.renrorix.chatapp.data.GroupChat,
    private val localRepo: com.renrorix.chatapp.data.local.LocalMessageRepository,
    private val context: android.content.Context
) {
    suspend operator fun invoke() {
        val result = com.renrorix.chatapp.network.UserRepository.deleteGroupMessage(message.id)
        // The group variant returns early on failure, so flow removal and soft delete run only
        // after the server reports success.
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
