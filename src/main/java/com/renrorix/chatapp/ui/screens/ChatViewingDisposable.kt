/*
 * Cleanup returned from a DisposableEffect: on leaving composition it clears the polling service's
 * current viewing chat id and calls clearChatMarkedRead for this chat.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.service.MessagePollingService

class ChatViewingDisposable(
    private val chat: Chat
) : DisposableEffectResult {
    override fun dispose() {
        MessagePollingService.setCurrentViewingChatId(null)
        MessagePollingService.clearChatMarkedRead(chat.id)
    }
}
