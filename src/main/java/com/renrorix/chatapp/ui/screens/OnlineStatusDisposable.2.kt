package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.renrorix.chatapp.service.MessagePollingService

internal class OnlineStatusDisposable : DisposableEffectResult {
                override fun dispose() {
                    // Clears the service-wide listener when the effect leaves composition, so no
                    // callbacks reach this screen afterwards.
                    MessagePollingService.setOnlineStatusListener(null)
                }
            }
