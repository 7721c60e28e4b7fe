package com.renrorix.chatapp

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.service.HeartbeatManager
import com.renrorix.chatapp.service.HeartbeatService
import com.renrorix.chatapp.service.MessagePollingService

/**
 * Logout with full cleanup.
 *
 * Stops all background services before clearing auth state.
 */
internal suspend fun logout(
    isLoggedInState: MutableState<Boolean>,
    context: Context
) {
    // Cleanup only runs after this call returns. If it throws, the services keep running and
    // isLoggedInState stays true.
    UserRepository.logout()

    // Step 1: Clear heartbeat listener and stop foreground service
    HeartbeatManager.getInstance(context).setLogoutListener(null)
    // Auth state is cleared last, so the UI leaves the logged-in screens only after every service
    // has been stopped.
    HeartbeatService.stop(context)

    // Step 2: 停止 Application 级别的消息服务
    (context.applicationContext as? App)?.stopMessageService()

    // Step 3: Clear all polling flows
    MessagePollingService.clearAllFlows()

    // Step 4: Clear auth state
    isLoggedInState.value = false
}
