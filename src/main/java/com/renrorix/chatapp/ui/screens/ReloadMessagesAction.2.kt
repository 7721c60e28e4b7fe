package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState

import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message

import kotlinx.coroutines.CoroutineScope

class ReloadMessagesAction(
    private val scope: CoroutineScope,
    private val localRepo: com.renrorix.chatapp.data.local.LocalMessageRepository,
    private val group: GroupChat,
    private val listState: LazyListState,
    private val isInitialLoad: androidx.compose.runtime.MutableState<Boolean>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val messages: androidx.compose.runtime.MutableState<List<Message>>,
    private val suppressKeyboardHide: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    /**
     * Each call runs loadMessages with isPolling = true. The state holders are passed by
     * reference, so any writes loadMessages makes to them reach the screen directly.
     */
    override fun invoke() {
        loadMessages(
            scope = scope,
            localRepo = localRepo,
            group = group,
            listState = listState,
            isInitialLoad = isInitialLoad,
            isLoading = isLoading,
            messages = messages,
            suppressKeyboardHide = suppressKeyboardHide,
            isPolling = true
        )
    }
}
