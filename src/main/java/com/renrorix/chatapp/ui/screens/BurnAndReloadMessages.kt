/*
 * Marks one message as burned in the local repository, then reloads the chat by passing the same
 * scope, repository, group and screen state to loadMessages.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope

private suspend fun burnAndReloadMessages(
        localRepo: LocalMessageRepository,
        messageId: String,
        scope: CoroutineScope,
        group: GroupChat,
        listState: LazyListState,
        isInitialLoad: MutableState<Boolean>,
        isLoading: MutableState<Boolean>,
        messages: MutableState<List<Message>>,
        suppressKeyboardHide: MutableState<Boolean>
) {
    // This write is awaited first, so loadMessages, which gets the same repository, starts only
    // after the burned flag is stored.
    localRepo.updateLocalBurned(messageId, true)
    loadMessages(
            scope,
            localRepo,
            group,
            listState,
            isInitialLoad,
            isLoading,
            messages,
            suppressKeyboardHide
    )
}
