package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Marks one message burned locally, then reloads the whole list instead of editing messagesState
 * in place.
 */
internal suspend fun markBurnedAndReload(
    localRepo: LocalMessageRepository,
    message: Message,
    scope: CoroutineScope,
    chat: Chat,
    listState: LazyListState,
    isInitialLoadState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    messagesState: MutableState<List<Message>>,
    suppressKeyboardHideState: MutableState<Boolean>
) {
    // Awaited before the reload so the reload reads the updated burned flag.
    localRepo.updateLocalBurned(message.id, true)
    loadMessages(scope, chat, localRepo, listState, isInitialLoadState, isLoadingState, messagesState, suppressKeyboardHideState)
}
