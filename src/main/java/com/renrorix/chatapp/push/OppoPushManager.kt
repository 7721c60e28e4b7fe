/*
 * Registers with the OPPO push SDK on OPPO, OnePlus and realme devices and passes the register ID
 * it returns to PushTokenStore as the "oppo" token. init runs a brand check, then an SDK support
 * check, then init, then register. The register ID arrives later through the callback object, and
 * only response code 0 leads to a report. The other callbacks only log.
 */
package com.renrorix.chatapp.push

import android.content.Context
import android.os.Build
import android.util.Log
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService

/**
 * OPPO 消息推送管理器
 * 负责OPPO推送SDK初始化和Token获取
 */
object OppoPushManager {
    private const val TAG = "OppoPushManager"

    // OPPO PUSH 应用凭据
    private const val APP_KEY = "YOUR_OPPO_APP_KEY"
    private const val APP_SECRET = "YOUR_OPPO_APP_SECRET"

    /**
     * 判断当前设备是否是OPPO设备
     */
    fun isOppoDevice(): Boolean {
        val brand = (Build.BRAND ?: "").lowercase()
        // Lower-cased substring match, so "OnePlus" or "REALME" pass; a null brand gives false.
        return brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme")
    }

    /**
     * 初始化OPPO推送SDK并注册
     */
    fun init(context: Context) {
        if (!isOppoDevice()) {
            Log.i(TAG, "非OPPO设备，跳过OPPO推送初始化")
            return
        }

        // 检查设备是否支持OPPO推送
        if (!HeytapPushManager.isSupportPush(context)) {
            Log.i(TAG, "设备不支持OPPO推送")
            return
        }

        // 初始化并注册
        HeytapPushManager.init(context, true)
        HeytapPushManager.register(
            context,
            APP_KEY,
            APP_SECRET,
            object : ICallBackResultService {
                override fun onRegister(responseCode: Int, registerID: String, extra: String?, emptyField: String?) {
                    // A non-zero code saves nothing, so any token stored earlier stays in place.
                    if (responseCode == 0) {
                        Log.i(TAG, "OPPO推送注册成功, RegisterID: $registerID")
                        reportPushToken(registerID)
                    } else {
                        Log.e(TAG, "OPPO推送注册失败, code=$responseCode")
                    }
                }

                override fun onUnRegister(responseCode: Int, extra: String?, emptyField: String?) {
                    Log.i(TAG, "OPPO推送取消注册, code=$responseCode")
                }

                override fun onGetPushStatus(responseCode: Int, status: Int) {
                    Log.d(TAG, "Push状态, code=$responseCode, status=$status")
                }

                override fun onGetNotificationStatus(responseCode: Int, status: Int) {
                    Log.d(TAG, "通知状态, code=$responseCode, status=$status")
                }

                override fun onError(responseCode: Int, message: String?, extra: String?, emptyField: String?) {
                    Log.e(TAG, "OPPO推送错误, code=$responseCode, msg=$message")
                }

                override fun onSetPushTime(responseCode: Int, status: String?) {}
            }
        )

        Log.i(TAG, "OPPO推送SDK初始化完成")
    }

    /**
     * 上报pushToken到后台
     * 未登录时也暂存本地（兜底），登录后由 PushTokenStore 自动补报
     */
    fun reportPushToken(registerID: String) {
        PushTokenStore.reportFromCallback(registerID, "oppo", TAG)
    }
}
