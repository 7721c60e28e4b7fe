/*
 * Application entry point that sets up app-wide services in a fixed order on start: session state,
 * payment SDK, notification channels, vendor push SDKs, crash logging, then activity lifecycle
 * tracking. The lifecycle callbacks count started activities to decide foreground versus
 * background. Returning to the foreground triggers a one-off message sync and push token report.
 * Going to the background starts the polling and heartbeat services and refreshes the launcher
 * badge. It also holds the latest launch intent data as a StateFlow for screens to observe, and
 * supplies Coil's image loader.
 */
package com.renrorix.chatapp

import android.app.Application
import android.os.Handler
import android.os.Looper

import coil.ImageLoader
import coil.ImageLoaderFactory

import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.WechatAppPayHelper
import com.renrorix.chatapp.notification.BadgeHelper
import com.renrorix.chatapp.notification.NotificationHelper
import com.renrorix.chatapp.push.HonorPushManager
import com.renrorix.chatapp.push.OppoPushManager
import com.renrorix.chatapp.push.PushTokenStore
import com.renrorix.chatapp.push.VivoPushManager
import com.renrorix.chatapp.push.XiaomiPushManager
import com.renrorix.chatapp.service.HeartbeatService
import com.renrorix.chatapp.service.MessagePollingService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class App : Application(), ImageLoaderFactory {

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException
         * because it is lateinit.
         */
        lateinit var instance: App
            private set
    }

    /**
     * Number of started, not yet stopped activities. Lifecycle callbacks arrive on the main
     * thread, so plain increments are enough here.
     */
    private var activityCount = 0

    /**
     * 判断应用是否在前台（由Activity生命周期回调维护）
     */
    var isAppInForeground: Boolean = false
        private set

    /**
     * The default instance, with a null action and empty extras, is the initial state of the flow
     * below.
     */
    data class IntentInfo(
        val action: String? = null,
        val extras: Map<String, String> = emptyMap()
    )

    /**
     * StateFlow skips values equal to the current one, so posting an IntentInfo with the same
     * action and extras again does not notify collectors.
     */
    private val _pendingIntent = kotlinx.coroutines.flow.MutableStateFlow(IntentInfo())
    val pendingIntent: kotlinx.coroutines.flow.StateFlow<IntentInfo> get() = _pendingIntent

    private val handler = Handler(Looper.getMainLooper())

    // 后台更新角标使用的应用级协程作用域
    private val badgeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Replaces the whole value; extras from an earlier call are not merged in.
     */
    fun updatePendingIntent(action: String?, extras: Map<String, String>) {
        _pendingIntent.value = IntentInfo(action, extras)
    }

    /**
     * Returns an empty map until updatePendingIntent has been called.
     */
    fun getPendingIntentExtras(): Map<String, String> = _pendingIntent.value.extras

    /**
     * 启动消息轮询服务
     */
    fun startMessageService() {
        // Any exception is logged and swallowed, so callers such as the background transition keep
        // running.
        try {
            MessagePollingService.startService(this)
        } catch (e: Exception) {
            android.util.Log.e("App", "启动消息服务失败", e)
        }
    }

    /**
     * 检查通知是否已开启
     */
    fun checkAndRequestNotificationPermission(): Boolean {
        // Only reports the current state; it shows no prompt or request.
        return NotificationHelper.areNotificationsEnabled(this)
    }

    /**
     * 跳转到系统通知设置（应用设置页面）
     */
    fun openNotificationSettings() {
        NotificationHelper.openNotificationSettings(this)
    }

    /**
     * 停止消息轮询服务
     */
    fun stopMessageService() {
        try {
            MessagePollingService.stopService(this)
        } catch (e: Exception) {
            android.util.Log.e("App", "停止消息服务失败", e)
        }
    }

    /**
     * 启动心跳服务
     */
    fun startHeartbeatService() {
        try {
            HeartbeatService.start(this)
        } catch (e: Exception) {
            android.util.Log.e("App", "启动心跳服务失败", e)
        }
    }

    /**
     * 停止心跳服务
     */
    fun stopHeartbeatService() {
        try {
            HeartbeatService.stop(this)
        } catch (e: Exception) {
            android.util.Log.e("App", "停止心跳服务失败", e)
        }
    }

    /**
     * 配置 Coil 图片加载器
     */
    override fun newImageLoader(): ImageLoader {
        // Coil calls this lazily when it first needs its singleton loader; it uses default
        // settings.
        return ImageLoader.Builder(this).build()
    }

    override fun onCreate() {
        super.onCreate()
        // Set right after super.onCreate so the initializers below can already reach App.instance.
        instance = this

        // 初始化会话管理
        SessionManager.init(this)

        // 注册微信SDK
        try {
            // SessionManager is initialized before this and before the lifecycle callbacks, which
            // query isLoggedIn and privacyAgreed.
            WechatAppPayHelper.init(this)
        } catch (e: Exception) {
            android.util.Log.e("App", "微信SDK初始化失败", e)
        }

        // 创建通知渠道
        try {
            NotificationHelper.createNotificationChannel(this)

            // 创建后台服务通知渠道（IMPORTANCE_LOW 避免弹窗打扰用户）
            val serviceChannel = android.app.NotificationChannel(
                "chatapp_service",
                "消息服务",
                android.app.NotificationManager.IMPORTANCE_LOW
            ).apply {
                // Low importance with no badge, lights or sound keeps the foreground service
                // notification quiet.
                description = "后台消息服务"
                setShowBadge(false)
                enableLights(false)
                setSound(null, null)
            }
            val notificationManager = getSystemService(android.app.NotificationManager::class.java)
            // Android ignores later changes to an existing channel's importance and sound, so
            // changing these settings has no effect on installs that already have the channel. If
            // no NotificationManager is returned, the channel is not created.
            notificationManager?.createNotificationChannel(serviceChannel)
        } catch (e: Exception) {
            android.util.Log.e("App", "通知渠道创建失败", e)
        }

        // 初始化厂商推送SDK（荣耀/OPPO/vivo/小米）
        try {
            // Each vendor SDK has its own try, so one failing init does not stop the next.
            HonorPushManager.init(this)
        } catch (e: Exception) {
            android.util.Log.e("App", "荣耀推送SDK初始化失败", e)
        }
        try {
            OppoPushManager.init(this)
        } catch (e: Exception) {
            android.util.Log.e("App", "OPPO推送SDK初始化失败", e)
        }
        try {
            VivoPushManager.init(this)
        } catch (e: Exception) {
            android.util.Log.e("App", "vivo推送SDK初始化失败", e)
        }
        try {
            XiaomiPushManager.init(this)
        } catch (e: Exception) {
            android.util.Log.e("App", "小米推送SDK初始化失败", e)
        }

        // 全局错误捕获
        setupCrashHandler()

        // 注册Activity生命周期回调，判断App是否在前台
        try {
            registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {}
                override fun onActivityStarted(activity: android.app.Activity) {
                    activityCount++
                    isAppInForeground = true
                    // 从后台回到前台：立即同步一次消息并上报推送Token
                    if (activityCount == 1 && SessionManager.isLoggedIn() && SessionManager.privacyAgreed) {
                        val appContext = this@App
                        // Posting defers the sync and token report until the current lifecycle
                        // callback has finished. Their errors are dropped.
                        handler.post {
                            try {
                                MessagePollingService.syncOnce(appContext)
                                PushTokenStore.reportSavedToken(appContext, false)
                            } catch (e: Exception) { }
                        }
                    }
                }
                override fun onActivityResumed(activity: android.app.Activity) {}
                override fun onActivityPaused(activity: android.app.Activity) {}
                override fun onActivityStopped(activity: android.app.Activity) {
                    // When activity A opens B, B is started (count 2) before A is stopped (count
                    // 1). In-app navigation therefore never reaches 0.
                    activityCount--
                    if (activityCount <= 0) {
                        isAppInForeground = false
                        // Resetting to 0 keeps an unmatched stop from leaving a negative count.
                        // Otherwise the next start would not hit the == 1 check.
                        activityCount = 0
                        // 进入后台：启动轮询与心跳服务，并更新角标
                        if (SessionManager.isLoggedIn() && SessionManager.privacyAgreed) {
                            try { startMessageService(); startHeartbeatService() } catch (e: Exception) { }
                            // 荣耀设备通过Push接口更新角标
                            try {
                                if (HonorPushManager.isHonorDevice()) {
                                    BadgeHelper.refreshHonorBadgeViaPush()
                                } else {
                                    // 非荣耀：计算未读总数后通过系统API更新
                                    badgeScope.launch {
                                        val unread = BadgeHelper.calculateTotalUnread()
                                        BadgeHelper.updateBadge(this@App, unread)
                                    }
                                }
                            } catch (e: Exception) { }
                        }
                    }
                }
                override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) {}
                override fun onActivityDestroyed(activity: android.app.Activity) {}
            })
        } catch (e: Exception) {
            android.util.Log.e("App", "Activity生命周期回调注册失败", e)
        }
    }

    /**
     * 安装全局异常处理：将崩溃信息追加写入 crash_log.txt，再交给原默认处理器
     */
    private fun setupCrashHandler() {
        // The previous handler is captured before being replaced so crashes still reach it
        // afterwards.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val timestamp = java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA
                ).format(java.util.Date())
                val crashFile = java.io.File(filesDir, "crash_log.txt")
                // The file is opened in append mode, so entries from every crash accumulate in
                // filesDir. The use block closes the writer even if a write fails.
                java.io.FileWriter(crashFile, true).use { writer ->
                    writer.write("══════════════════════════════════\n")
                    writer.write("时间: $timestamp\n")
                    writer.write("线程: ${thread.name}\n")
                    writer.write("异常: ${throwable.javaClass.name}\n")
                    writer.write("消息: ${throwable.message}\n")
                    writer.write("堆栈:\n")
                    throwable.stackTrace.forEach { writer.write("  at $it\n") }
                    writer.write("\n\n")
                }
            } catch (ex: Exception) { }
            // Runs last, after the log is written. If no previous handler existed, nothing further
            // happens.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
