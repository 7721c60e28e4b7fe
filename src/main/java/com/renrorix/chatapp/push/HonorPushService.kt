/*
 * Receives Honor SDK callbacks. A newly assigned token goes through HonorPushManager to
 * PushTokenStore to be saved and uploaded; data messages are only logged, never parsed or shown.
 */
package com.renrorix.chatapp.push

import android.util.Log
import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg

/**
 * 荣耀推送消息服务
 * 继承 HonorMessageService，接收推送消息和Token更新
 */
class HonorPushService : HonorMessageService() {

    /**
     * 收到分配的pushToken
     */
    override fun onNewToken(pushToken: String) {
        Log.i("HonorPushService", "获取到荣耀推送Token: $pushToken")
        // 上报token到后台
        HonorPushManager.reportPushToken(pushToken)
    }

    /**
     * 收到荣耀推送服务器的透传消息，仅记录日志
     */
    override fun onMessageReceived(msg: HonorPushDataMsg) {
        Log.d("HonorPushService", "收到荣耀透传消息: ${msg.data}")
    }
}
