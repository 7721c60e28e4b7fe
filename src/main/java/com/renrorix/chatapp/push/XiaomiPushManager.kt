/*
 * Registers Xiaomi push on Xiaomi or Redmi devices. Registration ids arrive later through
 * XiaomiPushMessageReceiver, which hands them to reportPushToken and on to PushTokenStore under
 * the "xiaomi" label.
 */
package com.renrorix.chatapp.push

import android.content.Context
import android.os.Build
import android.util.Log
import com.xiaomi.mipush.sdk.MiPushClient

object XiaomiPushManager {
    private const val APP_ID = "YOUR_XIAOMI_APP_ID"
    private const val APP_KEY = "YOUR_XIAOMI_APP_KEY"
    private const val TAG = "XiaomiPushManager"

    fun isXiaomiDevice(): Boolean {
        val brand = Build.BRAND.orEmpty().lowercase()
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
        // Either name in either lowercased field is enough to match, e.g. BRAND "Redmi" alone
        // gives true.
        return brand.contains("xiaomi") || brand.contains("redmi") ||
                manufacturer.contains("xiaomi") || manufacturer.contains("redmi")
    }

    fun init(context: Context) {
        if (!isXiaomiDevice()) {
            Log.i(TAG, "非小米设备，跳过小米推送初始化")
            return
        }

        try {
            // 注册小米推送，RegId 通过回调异步返回
            MiPushClient.registerPush(context, APP_ID, APP_KEY)
            // This only means registerPush returned. Success or failure is reported later through
            // the receiver's command callbacks.
            Log.i(TAG, "小米推送SDK初始化完成")
        } catch (e: Exception) {
            Log.e(TAG, "小米推送SDK初始化失败", e)
        }
    }

    fun reportPushToken(regId: String) {
        PushTokenStore.reportFromCallback(regId, "xiaomi", TAG)
    }
}
