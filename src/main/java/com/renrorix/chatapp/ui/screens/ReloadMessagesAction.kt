package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Chat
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
