/*
 * Receives vivo push SDK callbacks. A non-empty RegId goes to VivoPushManager.reportPushToken,
 * while foreground and clicked messages are only logged.
 */
package com.renrorix.chatapp.push

import android.content.Context
import android.util.Log
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushReceiver : OpenClientPushMessageReceiver() {
    override fun onReceiveRegId(context: Context, regId: String?) {
        Log.i("VivoPushReceiver", "获取到vivo推送RegId: $regId")
        // Null or empty ids are skipped, so only a usable id is reported.
        if (!regId.isNullOrEmpty()) {
            VivoPushManager.reportPushToken(regId)
        }
    }

    override fun onForegroundMessageArrived(msg: UPSNotificationMessage?) {
        // 前台收到推送消息
        Log.d("VivoPushReceiver", "收到前台消息: ${msg?.content}")
    }

    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
        // 推送通知被点击
        Log.d("VivoPushReceiver", "通知被点击: ${msg?.content}")
    }
}
