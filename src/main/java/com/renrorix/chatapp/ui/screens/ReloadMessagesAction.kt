/*
 * Wraps message reloading as no-argument callbacks, one for a direct chat and one for a group
 * chat. Each invoke passes the caller's scope, repository, list state, and its loading, message
 * and keyboard states to a loadMessages overload. The callbacks hold nothing of their own beyond
 * these references, so the states they update are the caller's own.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope

/** 强制重新加载消息 */
class ReloadMessagesAction(
    private val scope: CoroutineScope,
    private val chat: Chat,
    private val localRepo: LocalMessageRepository,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val suppressKeyboardHide: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Calls loadMessages with scrollToBottom = true, passing on the caller's list, loading and
        // keyboard states.
        loadMessages(scope, chat, localRepo, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide, scrollToBottom = true)
    }
}

class GroupReloadMessagesAction(
    private val scope: CoroutineScope,
    private val localRepo: com.renrorix.chatapp.data.local.LocalMessageRepository,
    private val group: GroupChat,
    private val listState: LazyListState,
    private val isInitialLoad: androidx.compose.runtime.MutableState<Boolean>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val messages: androidx.compose.runtime.MutableState<List<Message>>,
    private val suppressKeyboardHide: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Unlike the direct-chat variant, this one passes group instead of chat and sets isPolling
        // = true rather than scrollToBottom.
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
