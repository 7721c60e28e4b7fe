/*
 * A foreground service that hosts the shared HeartbeatManager. onCreate enters the foreground and
 * registers a network callback bound to the manager. onStartCommand starts heartbeats only for a
 * logged-in user who agreed to the privacy policy. onDestroy stops the manager and unregisters the
 * callback.
 */
package com.renrorix.chatapp.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.SessionManager

/**
 * 心跳前台服务
 * 每30秒向服务器上报在线状态，保持 session 活跃
 */
class HeartbeatService : Service() {
    
    private var networkCallback: NetworkCallback? = null
    
    private lateinit var heartbeatManager: HeartbeatManager
    
    companion object {
        private const val TAG = "HeartbeatService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "heartbeat_channel"
        
        fun start(context: Context) {
            val intent = Intent(context, HeartbeatService::class.java)
            try {
                // startForegroundService requires the service to call startForeground soon
                // afterwards, which onCreate does first. A failure here is only logged.
                context.startForegroundService(intent)
                Log.d(TAG, "使用 startForegroundService 启动心跳服务")
            } catch (e: Exception) {
                Log.e(TAG, "startForegroundService 失败", e)
            }
        }
        
        fun stop(context: Context) {
            context.stopService(Intent(context, HeartbeatService::class.java))
        }
    }
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "心跳服务创建")
        
        // 首先调用 startForeground
        createNotificationChannel()
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)
        Log.d(TAG, "startForeground 成功")
        
        // The manager is a singleton that outlives this service instance, and a repeated start
        // while it runs is ignored by its running flag.
        heartbeatManager = HeartbeatManager.getInstance(this)
        setupNetworkCallback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "心跳服务启动")
        
        // 登录检查：只有在已登录且已同意协议的情况下才启动
        val token = SessionManager.getToken()
        // onCreate has already entered the foreground, so the notification is removed here before
        // stopping. NOT_STICKY keeps the system from recreating a logged-out service.
        if (token.isNullOrEmpty() || !SessionManager.privacyAgreed) {
            Log.d(TAG, "用户未登录或未同意隐私政策，停止心跳服务")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        
        heartbeatManager.start()
        // STICKY asks the system to recreate the service after it is killed, and recreation passes
        // the login check again.
        return START_STICKY
    }
    
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "心跳服务销毁")
        // Without this, the singleton would keep beating after the service is gone.
        heartbeatManager.stop()
        
        networkCallback?.let {
            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                it.unregister(cm)
            } catch (e: Exception) {
                Log.w(TAG, "注销网络回调失败: ${e.message}")
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(TAG, "任务被移除")
        // Swiping the app away ends the service through onDestroy, which also stops the
        // heartbeats.
        stopSelf()
    }
    
    private fun setupNetworkCallback() {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback = NetworkCallback(heartbeatManager)
            networkCallback!!.register(cm)
            Log.d(TAG, "网络回调设置完成")
        } catch (e: Exception) {
            // A failure is only logged, and the service keeps running without the callback.
            Log.e(TAG, "设置网络回调失败: ${e.message}")
        }
    }
    
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "心跳服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "保持应用在线状态"
            setShowBadge(false)
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }
    
    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("知遇相逢")
            .setContentText("保持在线")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
