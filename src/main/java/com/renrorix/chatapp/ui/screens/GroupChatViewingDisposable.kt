/*
 * Undoes group-chat viewing state when the Compose DisposableEffect that returned it is disposed:
 * it clears the polling service's current chat id, then this group's marked-read state.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.service.MessagePollingService

class GroupChatViewingDisposable(private val group: GroupChat) : DisposableEffectResult {
    override fun dispose() {
        MessagePollingService.setCurrentViewingChatId(null)
        MessagePollingService.clearGroupMarkedRead(group.id)
    }
}
