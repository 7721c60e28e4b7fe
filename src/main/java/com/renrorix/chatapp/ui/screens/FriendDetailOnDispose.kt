package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.renrorix.chatapp.service.MessagePollingService

/**
 * Serves as DisposableEffect cleanup that unregisters the polling service's online status listener
 * by setting it to null.
 */
class FriendDetailOnDispose : DisposableEffectResult {
    override fun dispose() { MessagePollingService.setOnlineStatusListener(null) }
}
