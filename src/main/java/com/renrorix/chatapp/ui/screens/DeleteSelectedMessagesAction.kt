/*
 * Deletes every selected message of a chat on the server, one id at a time, and stops at the first
 * failure. Only if all of them succeed does it remove the ids from the polling flow, soft-delete
 * them locally, filter them out of the shown list, clear the selection and leave multi-select
 * mode. Otherwise it shows a failure toast and changes no local state.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.service.MessagePollingService

class DeleteSelectedMessagesAction(
    private val localRepo: LocalMessageRepository,
    private val context: Context,
    private val selectedMessages: MutableState<Set<String>>,
    private val chat: Chat,
    private val messages: MutableState<List<Message>>,
    private val isMultiSelectMode: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        var allSuccess = true
        for (id in selectedMessages.value) {
            val result = UserRepository.deleteMessage(id)
            if (result !is Result.Success) {
                allSuccess = false
                break
            }
        }
        if (allSuccess) {
            // 通知轮询服务移除
            for (id in selectedMessages.value) {
                MessagePollingService.removeMessageFromFlow(chat.id, id)
            }
            localRepo.softDeleteMessagesByIds(selectedMessages.value.toList())
            // The filter reads the selection before the next line clears it, so these two steps
            // must keep this order.
            messages.value = messages.value.filter { !selectedMessages.value.contains(it.id) }
            selectedMessages.value = emptySet()
            isMultiSelectMode.value = false
            Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "删除失败，请检查网络", Toast.LENGTH_SHORT).show()
        }
    }
}
