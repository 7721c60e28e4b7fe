/*
 * Deletes the selected messages on the server one id at a time. Only when every call succeeds does
 * it remove them from the polling flow, soft-delete them locally, drop them from the shown list
 * and leave multi-select mode.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.service.MessagePollingService

private suspend fun deleteSelectedMessages(
        localRepo: LocalMessageRepository,
        context: Context,
        selectedMessages: MutableState<Set<String>>,
        group: GroupChat,
        messages: MutableState<List<Message>>,
        isMultiSelectMode: MutableState<Boolean>
) {
    // 逐条调用后端删除接口
    var allSuccess = true
    for (msgId in selectedMessages.value) {
        val result = UserRepository.deleteGroupMessage(msgId)
        // The first non-Success result stops the loop, and ids the server already deleted stay in
        // the local list and selection.
        if (result !is Result.Success) {
            allSuccess = false
            break
        }
    }
    // An empty selection leaves allSuccess true, so the success path and its toast still run.
    if (allSuccess) {
        selectedMessages.value.forEach { id -> MessagePollingService.removeMessageFromFlow(group.id, id) }
        localRepo.softDeleteMessagesByIds(selectedMessages.value.toList())
        val updatedMessages = messages.value.filter { it.id !in selectedMessages.value }
        messages.value = updatedMessages
        // This is cleared only after the filter above, which still reads the selection.
        selectedMessages.value = emptySet()
        isMultiSelectMode.value = false
        Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "删除失败，请检查网络", Toast.LENGTH_SHORT).show()
    }
}
