/*
 * DisposableEffect cleanup that removes the polling service's online status listener by setting it
 * to null.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.renrorix.chatapp.service.MessagePollingService

class OnlineStatusDisposable : DisposableEffectResult {
    override fun dispose() {
        MessagePollingService.setOnlineStatusListener(null)
    }
}
