/*
 * A disposal result that clears the polling service's online-status listener when the owning
 * effect leaves composition.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.renrorix.chatapp.service.MessagePollingService

class HomeScreenOnDispose: DisposableEffectResult {
    override fun dispose() {
        MessagePollingService.setOnlineStatusListener(null)
    }
}
