/*
 * Marks a message as burned in the local repository, then reloads the message list into shared
 * Compose state. The top-level function serves a one-to-one Chat and the callable class serves a
 * GroupChat. Both run the same two steps in the same order.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository

import kotlinx.coroutines.CoroutineScope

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
    // The flag is written first, so the reload that follows, which is given this same repository,
    // sees the message as burned.
    localRepo.updateLocalBurned(message.id, true)
    loadMessages(scope, chat, localRepo, listState, isInitialLoadState, isLoadingState, messagesState, suppressKeyboardHideState)
}

internal class MarkBurnedAndReload(
    private val localRepo: LocalMessageRepository,
    private val message: Message,
    private val scope: CoroutineScope,
    private val group: GroupChat,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val suppressKeyboardHide: MutableState<Boolean>
) {
    /**
     * Runs the same two steps as markBurnedAndReload, but reloads through the loadMessages variant
     * that takes the repository before the group.
     */
    suspend operator fun invoke() {
        localRepo.updateLocalBurned(message.id, true)
        loadMessages(scope, localRepo, group, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide)
    }
}
