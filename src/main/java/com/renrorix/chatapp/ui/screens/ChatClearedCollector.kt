/*
 * Collects chat-id strings from a flow. When one matches this collector's chat, it resets that
 * chat's message flow in the polling service and empties the shown message list.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.service.MessagePollingService
import kotlinx.coroutines.flow.FlowCollector

class ChatClearedCollector(
    private val chat: Chat,
    private val messages: MutableState<List<Message>>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Ids of other chats are ignored, so each collector reacts only to its own chat.
        if (value == chat.id) {
            // 重置该会话的消息 flow 并清空列表
            MessagePollingService.clearChatMessageFlow(chat.id)
            messages.value = emptyList()
        }
    }
}
