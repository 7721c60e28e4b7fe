/*
 * Handles a heartbeat token-expiry callback by stopping background services, clearing flows and
 * local session state, and showing a native dialog with the given message.
 */
package com.renrorix.chatapp

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.service.HeartbeatManager
import com.renrorix.chatapp.service.HeartbeatService
import com.renrorix.chatapp.service.MessagePollingService

/**
 * 会话过期监听器：停止心跳与消息服务，清理本地会话并提示用户。
 */
class SessionExpiryListener(
    private val context: Context,
    private val isLoggedIn: MutableState<Boolean>
) : HeartbeatManager.LogoutListener {
    override fun onTokenExpired(errorMsg: String) {
        val hm = HeartbeatManager.getInstance(context)
        hm.setLogoutListener(null)
        HeartbeatService.stop(context)
        (context.applicationContext as? App)?.stopMessageService()
        MessagePollingService.clearAllFlows()
        isLoggedIn.value = false
        UserRepository.clearSessionLocalOnly()
        showSessionExpiredNativeDialog(context, errorMsg)
    }
}
