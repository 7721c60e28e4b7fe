/*
 * Mirrors the polling service's message flow for one group into the screen's list, sorted by send
 * time. After an update it scrolls to the newest message, but only on the first load or when the
 * user was already at the bottom. Keyboard hiding is suppressed while that scroll runs.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.toDomain
import com.renrorix.chatapp.service.MessagePollingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun collectGroupMessages(
        group: GroupChat,
        scope: CoroutineScope,
        isInitialLoad: MutableState<Boolean>,
        isAtBottom: MutableState<Boolean>,
        messages: MutableState<List<Message>>,
        listState: LazyListState,
        suppressKeyboardHide: MutableState<Boolean>
) {
    // collect keeps this caller suspended for as long as the flow keeps emitting.
    MessagePollingService.getChatMessagesFlow(group.id).collect { messageList ->
        val sortedMessages =
                messageList.map { it.toDomain() }
                        .sortedBy {
                          it.sendTime
                        }
        // Read before isInitialLoad is reset, so the first emission always scrolls, even when
        // isAtBottom is false.
        val wasInitial = isInitialLoad.value
        val shouldAutoScroll = wasInitial || isAtBottom.value
        messages.value = sortedMessages
        isInitialLoad.value = false
        if (shouldAutoScroll && messages.value.isNotEmpty()) {
            // Launched apart so its delays don't hold up the next emission; with 12 messages the
            // target index is 11.
            scope.launch {
                suppressKeyboardHide.value = true
                delay(50)
                val targetIndex = messages.value.size - 1
                listState.animateScrollToItem(targetIndex)
                delay(350)
                suppressKeyboardHide.value = false
            }
        }
    }
}
