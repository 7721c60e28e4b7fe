/*
 * Turns each list of local message records from the flow into domain messages and publishes them
 * to the screen state. If the user was following the list, it then scrolls to the newest message.
 * The shared state comes in through the constructor. The collector reads isAtBottom and writes
 * messages and isInitialLoad, so only the first emission is treated as the initial load.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.toDomain
import com.renrorix.chatapp.data.local.entity.LocalMessage
import kotlinx.coroutines.flow.FlowCollector

internal class MessagesCollector : FlowCollector<List<LocalMessage>> {
  internal val listState: LazyListState

  internal val isInitialLoad: MutableState<Boolean>

  internal val isAtBottom: MutableState<Boolean>

  internal val messages: MutableState<List<Message>>

  internal constructor(
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    isAtBottom: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
  ) : super() {
    this.listState = listState
    this.isInitialLoad = isInitialLoad
    this.isAtBottom = isAtBottom
    this.messages = messages
  }

  public suspend override fun emit(value: List<LocalMessage>) {
    val newMessages = value.map {
      it.toDomain()
    }
    // Follow new messages only on the first load or when the list is already at the bottom.
    val shouldScroll = isInitialLoad.value || isAtBottom.value
    messages.value = newMessages
    // Cleared only after shouldScroll was computed, so the first emission still scrolls even when
    // the list is not at the bottom.
    isInitialLoad.value = false
    // An empty list skips scrolling, since size - 1 would be -1.
    if (shouldScroll && messages.value.isNotEmpty()) {
      // Jumps to the last index: 5 messages scroll to index 4.
      listState.scrollToItem(messages.value.size - 1)
    }
  }
}
