/*
 * Marks a message as burned in the local repository, then reloads the chat's messages into the
 * shared Compose state.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun LocalMessageRepository.burnAndReloadMessage(
  message: Message,
  scope: CoroutineScope,
  chat: Chat,
  listState: LazyListState,
  isInitialLoad: MutableState<Boolean>,
  isLoading: MutableState<Boolean>,
  messages: MutableState<List<Message>>,
  suppressKeyboardHide: MutableState<Boolean>,
) {
  updateLocalBurned(message.id, true)
  // Runs only after the burned flag is written; loadMessages is given this same repository along
  // with the caller's list and loading state.
  loadMessages(scope, chat, this, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide)
}
