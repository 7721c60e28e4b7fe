/*
 * After boot completes, restarts message polling and the heartbeat service, but only when stored
 * preferences hold a non-empty token and the privacy flag is true. Any exception is swallowed.
 */
package com.renrorix.chatapp.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renrorix.chatapp.service.HeartbeatService
import com.renrorix.chatapp.service.MessagePollingService

class BootReceiver : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            try {
                // 1. 检查是否已登录且已同意隐私政策
                val prefs = context.getSharedPreferences("chatapp_prefs", Context.MODE_PRIVATE)
                // A missing token defaults to an empty string, so the check below treats it as
                // logged out.
                val token = prefs.getString("token", "")
                val privacyAgreed = prefs.getBoolean("privacy_agreed", false)
                
                if (!token.isNullOrEmpty() && privacyAgreed) {
                    // 2. 直接尝试启动服务
                    MessagePollingService.startService(context)
                    HeartbeatService.start(context)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
