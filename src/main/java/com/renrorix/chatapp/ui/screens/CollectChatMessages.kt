/*
 * Streams a chat's messages from MessagePollingService into screen state through a
 * MessagesCollector that shares the caller's list and scroll state.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.service.MessagePollingService

internal suspend fun collectChatMessages(
  chat: Chat,
  listState: LazyListState,
  isInitialLoad: MutableState<Boolean>,
  isAtBottom: MutableState<Boolean>,
  messages: MutableState<List<Message>>,
) {
  // collect suspends while the flow emits, so the calling coroutine stays busy until cancelled or
  // the flow ends.
  MessagePollingService.getChatMessagesFlow(chat.id).collect(MessagesCollector(listState, isInitialLoad, isAtBottom, messages))
}
