/*
 * Turns on vivo push on vivo devices and sends the device RegId to PushTokenStore under the "vivo"
 * label. init checks the device, initializes the PushClient instance, turns push on, and asks for
 * the RegId only once the turn-on listener reports state 0. VivoPushReceiver also calls
 * reportPushToken, so the id can arrive by either route. Errors are only logged.
 */
package com.renrorix.chatapp.push

import android.content.Context
import android.os.Build
import android.util.Log
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener

object VivoPushManager {
    private const val TAG = "VivoPushManager"

    /**
     * The match ignores case and can hit either field, e.g. BRAND "VIVO" gives true. A null field
     * becomes empty and never matches.
     */
    fun isVivoDevice(): Boolean {
        val brand = Build.BRAND.orEmpty().lowercase()
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
        return brand.contains("vivo") || manufacturer.contains("vivo")
    }

    fun init(context: Context) {
        if (!isVivoDevice()) {
            Log.i(TAG, "非vivo设备，跳过vivo推送初始化")
            return
        }

        try {
            val pushClient = PushClient.getInstance(context)

            // 初始化配置
            val config = PushConfig.Builder()
                .agreePrivacyStatement(true)
                .build()

            pushClient.initialize(config)

            // 开启推送
            pushClient.turnOnPush(object : IPushActionListener {
                override fun onStateChanged(state: Int) {
                    // Only state 0 counts as success; any other state is logged and no RegId is
                    // requested.
                    if (state == 0) {
                        Log.i(TAG, "vivo推送开启成功")
                        // 获取RegId
                        pushClient.getRegId(object : IPushQueryActionListener {
                            override fun onSuccess(regId: String?) {
                                // A null or empty id is dropped without a log line.
                                if (!regId.isNullOrEmpty()) {
                                    Log.i(TAG, "vivo推送RegId: $regId")
                                    reportPushToken(regId)
                                }
                            }

                            override fun onFail(code: Int?) {
                                Log.e(TAG, "获取vivo推送RegId失败, code=$code")
                            }
                        })
                    } else {
                        Log.e(TAG, "vivo推送开启失败, state=$state")
                    }
                }
            })

            // This is logged as soon as turnOnPush returns and does not wait for the listener.
            Log.i(TAG, "vivo推送SDK初始化完成")
        } catch (e: Exception) {
            Log.e(TAG, "vivo推送SDK初始化异常", e)
        }
    }

    fun reportPushToken(regId: String) {
        PushTokenStore.reportFromCallback(regId, "vivo", TAG)
    }
}
