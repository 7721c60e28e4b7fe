/*
 * Listens for chat-cleared events that carry a group id and empties this screen's message list
 * when the id is its group's.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.service.MessagePollingService
import kotlinx.coroutines.flow.FlowCollector

internal class ClearedChatMessagesCollector(
        private val group: GroupChat,
        private val messages: MutableState<List<Message>>
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    if (value == group.id) {
      // The service's cached flow is cleared before the UI list; any other id is ignored.
      MessagePollingService.clearChatMessageFlow(group.id)
      messages.value = emptyList()
    }
  }
}
