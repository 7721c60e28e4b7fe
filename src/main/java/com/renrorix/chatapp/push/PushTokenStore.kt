/*
 * Keeps one vendor push token and its brand in SharedPreferences and uploads them once a session
 * exists. Vendor callbacks enter through reportFromCallback, which saves first and uploads at once
 * only when logged in. After login, reportSavedToken reads the stored pair and uploads it. If
 * nothing is stored, it re-runs each vendor init once per process so their callbacks supply a
 * token. Only one pair is kept, so a later vendor overwrites an earlier one.
 */
package com.renrorix.chatapp.push

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.renrorix.chatapp.App
import com.renrorix.chatapp.network.ApiClient
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.dto.PushTokenRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 厂商推送Token本地暂存 + 登录后补报
 *
 * 厂商回调先将 Token 保存到本地（不依赖登录状态），登录态时立即上报，
 * 未登录时由 reportSavedToken 在登录后补报。
 *
 * SharedPreferences "push_token_prefs": vendor_push_token / vendor_push_brand
 */
object PushTokenStore {
    private const val TAG = "PushTokenStore"
    private const val PREFS_NAME = "push_token_prefs"
    private const val KEY_TOKEN = "vendor_push_token"
    private const val KEY_BRAND = "vendor_push_brand"

    // 补报节流：用 elapsedRealtime 计时，10 分钟内仅补报一次。
    // force=true 时忽略节流。
    @Volatile
    private var lastReportAtMs: Long = 0L
    /**
     * 10 * 60 * 1000 = 600000 ms, measured with elapsedRealtime, which counts through sleep and
     * ignores wall-clock changes.
     */
    private const val REPORT_MIN_INTERVAL_MS = 10 * 60 * 1000L

    // 兜底：本进程内各厂商推送 SDK 已尝试过一次重新注册，避免循环
    @Volatile
    private var reinitAttempted = false

    private fun prefs(context: android.content.Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)

    /**
     * 保存厂商Token（不依赖登录状态，厂商回调任意时机都可调用）
     */
    fun save(token: String, brand: String) {
        // An empty token returns early, so it never overwrites a stored real token.
        if (token.isEmpty()) return
        try {
            prefs(App.instance).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_BRAND, brand)
                .apply()
            Log.i(TAG, "厂商Token已暂存: brand=$brand")
        } catch (e: Exception) {
            Log.e(TAG, "暂存厂商Token失败", e)
        }
    }

    /**
     * 厂商回调统一入口：先保存，登录态则立即上报；未登录仅暂存，等登录后补报。
     */
    fun reportFromCallback(token: String, brand: String, tag: String) {
        if (token.isEmpty()) return
        save(token, brand)

        // 未登录无法上报，Token已暂存，等登录后由 reportSavedToken 补报
        val loggedIn = try { SessionManager.isLoggedIn() } catch (e: Exception) { false }
        if (!loggedIn) {
            Log.i(tag, "未登录，厂商Token已落盘，登录后由 PushTokenStore 补报: brand=$brand")
            return
        }

        // Fire-and-forget upload in a new IO scope. Its result is only logged and does not set
        // lastReportAtMs, so a later non-forced reportSavedToken may upload the same token again.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = ApiClient.getApiService().updatePushToken(PushTokenRequest(token, brand))
                if (resp.isSuccessful) Log.i(tag, "${brand}推送Token上报成功")
                else Log.e(tag, "${brand}推送Token上报失败: http=${resp.code()}")
            } catch (e: Exception) {
                Log.e(tag, "${brand}推送Token上报失败", e)
            }
        }
    }

    /**
     * 登录态下补报暂存的厂商Token。
     * 本地无 token/brand 时，重新初始化各厂商推送SDK以重新获取 Token。
     *
     * @param force true=忽略节流直接上报；
     *              false=10 分钟内仅补报一次。
     */
    fun reportSavedToken(context: android.content.Context, force: Boolean = true) {
        // Returns before the throttle is touched, so a logged-out call does not use up the window.
        if (!SessionManager.isLoggedIn()) return

        // 非强制：10 分钟内已补报则跳过
        if (!force) {
            val now = SystemClock.elapsedRealtime()
            // Example: last report at 1,000,000 ms and now 1,300,000 ms gives 300,000 < 600,000,
            // so the call returns. At 1,700,000 ms it goes on and sets the timestamp, even if no
            // token is found later.
            if (now - lastReportAtMs < REPORT_MIN_INTERVAL_MS) return
            lastReportAtMs = now
        }

        val appCtx = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val p = prefs(appCtx)
            val token = p.getString(KEY_TOKEN, "") ?: ""
            val brand = p.getString(KEY_BRAND, "") ?: ""

            if (token.isEmpty() || brand.isEmpty()) {
                // 兜底：本地没有厂商Token，触发各厂商 SDK 重新注册/拿 Token，
                // 回调会自动 save + 上报（此时已是登录态）。
                // 仅尝试一次，避免循环。
                if (reinitAttempted) {
                    Log.d(TAG, "本进程已尝试过重新注册，跳过")
                    return@launch
                }
                // Set before reinitAll, so later calls in this process skip re-registration even
                // if no token ever arrives.
                reinitAttempted = true
                Log.i(TAG, "本地无厂商Token，重新触发各推送SDK注册")
                reinitAll(appCtx)
                return@launch
            }

            // 记录本次上报时刻（用于节流），在真正发请求前更新
            lastReportAtMs = SystemClock.elapsedRealtime()
            try {
                val resp = ApiClient.getApiService()
                    .updatePushToken(PushTokenRequest(token, brand))
                // Any HTTP status is only logged, and the stored pair stays, so the next call can
                // send it again.
                Log.i(TAG, "补报厂商Token: brand=$brand, http=${resp.code()}")
            } catch (e: Exception) {
                Log.e(TAG, "补报厂商Token失败", e)
            }
        }
    }

    /** 重新初始化各厂商推送SDK，触发异步Token获取回调 */
    private fun reinitAll(context: android.content.Context) {
        // Each init has its own try so one failing SDK does not stop the rest; the Honor and OPPO
        // managers return early on other brands.
        try { HonorPushManager.init(context) } catch (e: Exception) { Log.w(TAG, "荣耀推送重新注册失败", e) }
        try { OppoPushManager.init(context) } catch (e: Exception) { Log.w(TAG, "OPPO推送重新注册失败", e) }
        try { VivoPushManager.init(context) } catch (e: Exception) { Log.w(TAG, "vivo推送重新注册失败", e) }
        try { XiaomiPushManager.init(context) } catch (e: Exception) { Log.w(TAG, "小米推送重新注册失败", e) }
    }
}
