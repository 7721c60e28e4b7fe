package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.service.MessagePollingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun ChatDetailScreen_loadMessages(
    coroutineScope: CoroutineScope,
    chat: Chat,
    localRepo: LocalMessageRepository,
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    suppressKeyboardHide: MutableState<Boolean>,
    scrollToBottom: Boolean = false
) {
    coroutineScope.launch {
        // Only the first load shows the spinner; later reloads refresh without it.
        if (isInitialLoad.value) isLoading.value = true
        try {
            if (chat.id.isNotEmpty()) {
                val loaded = localRepo.getMessagesByChatId(chat.id)
                MessagePollingService.initChatMessageFlow(chat.id, loaded) // 初始化消息流状态
            }
        } catch (e: Exception) { e.printStackTrace() }
        // Cleared even when reading fails, since the exception is caught above, so the spinner
        // never stays on.
        isLoading.value = false
        if (scrollToBottom && messages.value.isNotEmpty()) {
            // 滚动期间暂停键盘收起处理
            suppressKeyboardHide.value = true

            kotlinx.coroutines.delay(50)
            // The isNotEmpty check above keeps this index at zero or more.
            listState.animateScrollToItem(messages.value.size - 1)

            // 等待这次自己触发的滑动结束
            kotlinx.coroutines.delay(350)
            suppressKeyboardHide.value = false
        }
    }
}

private fun ChatDetailScreen_startBurnView(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    burningMessage: MutableState<Message?>,
    burnCountdown: MutableState<Int>,
    message: Message
) {
    // Marking as viewed runs in its own coroutine, so the countdown starts at once without waiting
    // on that call.
    coroutineScope.launch {
        UserRepository.markBurnMessageViewed(message.id)
    }
    burningMessage.value = message
    burnCountdown.value = 10
}

private suspend fun ChatDetailScreen_handleScrollToBottom(
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    hasNewMessages: MutableState<Boolean>,
    messages: MutableState<List<Message>>
) {
    if (isInitialLoad.value || hasNewMessages.value) {
        val targetIndex = messages.value.size - 1
        listState.scrollToItem(targetIndex)
        // Clearing the flag after the first jump means later scrolls happen only when
        // hasNewMessages is set.
        if (isInitialLoad.value) isInitialLoad.value = false
    }
}
