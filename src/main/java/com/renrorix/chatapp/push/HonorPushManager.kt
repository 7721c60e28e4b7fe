/*
 * Initializes the Honor push SDK only when the device brand contains "honor", then sends the
 * tokens it delivers to PushTokenStore under the brand label "honor". init must run first; the
 * token arrives later through the message service, which calls reportPushToken.
 */
package com.renrorix.chatapp.push

import android.content.Context
import android.os.Build
import android.util.Log
import com.hihonor.push.sdk.HonorPushClient

/**
 * 荣耀消息推送管理器
 * 初始化荣耀推送SDK，获取PushToken
 */
object HonorPushManager {
    private const val TAG = "HonorPushManager"

    /**
     * 初始化荣耀推送SDK
     */
    fun init(context: Context) {
        // 仅在荣耀设备上初始化
        if (!isHonorDevice()) {
            Log.d(TAG, "非荣耀设备，跳过荣耀推送初始化")
            return
        }

        try {
            HonorPushClient.getInstance().init(context, true)
            Log.i(TAG, "荣耀推送SDK初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "荣耀推送SDK初始化失败", e)
        }
    }

    /**
     * 判断是否为荣耀设备
     */
    fun isHonorDevice(): Boolean {
        // A null brand becomes "", so the check returns false instead of throwing. The match is a
        // case-insensitive substring test: "HONOR" lower-cases to "honor" and matches.
        val brand = (Build.BRAND ?: "").lowercase()
        return brand.contains("honor")
    }

    /**
     * 获取设备品牌
     */
    fun getDeviceBrand(): String {
        return Build.BRAND ?: Build.MANUFACTURER ?: ""
    }

    /**
     * 上报pushToken到后台
     * 未登录时也暂存本地（兜底），登录后由 PushTokenStore 自动补报
     */
    fun reportPushToken(token: String) {
        PushTokenStore.reportFromCallback(token, "honor", TAG)
    }
}
