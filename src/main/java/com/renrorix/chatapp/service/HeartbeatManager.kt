/*
 * Keeps an online heartbeat going as an app-wide singleton. start() schedules a runnable on a
 * main-looper handler that reposts itself, and each run launches the request on an IO coroutine
 * scope. stop() clears both the pending runnable and the scope. The last successful beat time is
 * saved so a restart can wait out the rest of the interval, and a 401 or 403 reply ends the cycle
 * and goes to the logout listener.
 */
package com.renrorix.chatapp.service

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.renrorix.chatapp.network.ApiClient
import com.renrorix.chatapp.network.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 心跳管理器
 * 职责：定期发送在线心跳，保持连接活跃
 */
class HeartbeatManager(private val context: Context) {
    
    companion object {
        private const val TAG = "HeartbeatManager"
        private const val PREFS_NAME = "heartbeat_prefs"
        private const val LAST_SUCCESS_KEY = "last_success_time"
        private const val HEARTBEAT_INTERVAL = 30_000L  // 在线状态心跳间隔
        private const val NETWORK_RESTORE_DEBOUNCE = 5_000L  // 网络恢复防抖时间
        
        @Volatile
        private var instance: HeartbeatManager? = null
        
        fun getInstance(context: Context): HeartbeatManager {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // null check stops two racing callers from creating two instances.
            return instance ?: synchronized(this) {
                instance ?: HeartbeatManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Stops start() from scheduling twice and stops the runnable from reposting after stop().
     */
    private var isRunning = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced on each start() because stop() cancels it, and a cancelled scope launches nothing.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts at 0, so the first network restore always passes the debounce.
     */
    private var lastNetworkRestoreTime = 0L
    
    // 外部重登录接收器
    private var logoutListener: LogoutListener? = null
    
    interface LogoutListener {
        fun onTokenExpired(errorMsg: String)
    }
    
    fun setLogoutListener(listener: LogoutListener?) {
        logoutListener = listener
    }
    
    // 心跳任务
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            // Each run posts the next beat 30 seconds later whether or not the request succeeded,
            // and the chain ends only when the running flag is cleared.
            if (isRunning) {
                sendHeartbeat()
                // 安排下一次心跳
                handler.postDelayed(this, HEARTBEAT_INTERVAL)
            }
        }
    }
    
    /**
     * 启动心跳
     */
    @Synchronized
    fun start() {
        if (isRunning) return
        isRunning = true
        
        // 显式重建 scope，防止之前被 cancel 后无法启动协程
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        
        // 计算下次心跳时间（基于上次成功时间）
        val lastSuccess = prefs.getLong(LAST_SUCCESS_KEY, 0)
        val now = System.currentTimeMillis()
        val elapsed = now - lastSuccess
        
        // Example: a success 20 s ago gives elapsed 20000, which is not over 60000, so the next
        // beat waits 10000 ms. A success 70 s ago, or none stored, sends at once.
        if (lastSuccess == 0L || elapsed > HEARTBEAT_INTERVAL * 2) {
            // 首次或超过60秒，立即发送
            handler.post {
                sendHeartbeat()
                handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL)
            }
        } else {
            // 如果还在60秒内，等待剩余时间（至少5秒）
            val delay = (HEARTBEAT_INTERVAL - elapsed).coerceAtLeast(5_000L)
            handler.postDelayed(heartbeatRunnable, delay)
        }
        
        Log.d(TAG, "心跳已启动")
    }
    
    /**
     * 停止心跳
     */
    @Synchronized
    fun stop() {
        isRunning = false
        handler.removeCallbacks(heartbeatRunnable)
        scope.cancel()
        Log.d(TAG, "心跳已停止")
    }
    
    /**
     * 发送心跳
     */
    private fun sendHeartbeat() {
        scope.launch {
            try {
                // 检查登录状态
                val token = SessionManager.getToken()
                // Only this beat is skipped, and the schedule keeps running, so beats resume once
                // a token exists.
                if (token.isNullOrEmpty()) {
                    Log.d(TAG, "无Token，跳过心跳")
                    return@launch
                }
                
                val response = ApiClient.apiService.heartbeat()
                
                if (response.isSuccessful) {
                    // 记录本次成功时间
                    prefs.edit().putLong(LAST_SUCCESS_KEY, System.currentTimeMillis()).apply()
                    Log.d(TAG, "心跳成功")
                } else if (response.code() == 401 || response.code() == 403) {
                    // Token 失效，停止心跳并拦截
                    Log.w(TAG, "Token失效，停止心跳")
                    // stop() cancels the scope this coroutine runs in, but nothing after it
                    // suspends, so the body is still parsed and the listener is still called, on
                    // the IO thread.
                    stop()
                    
                    // 解析详细拦截信息
                    var errorMsg = "登录已过期，请重新登录"
                    try {
                        // A non-JSON body, or one with neither key, keeps the default message, and
                        // "error" wins over "message".
                        val errorBody = response.errorBody()?.string() ?: ""
                        if (errorBody.isNotEmpty()) {
                            val json = JSONObject(errorBody)
                            if (json.has("error")) errorMsg = json.getString("error")
                            else if (json.has("message")) errorMsg = json.getString("message")
                        }
                    } catch (_: Exception) { }
                    
                    // 通知观察者
                    logoutListener?.onTokenExpired(errorMsg)
                } else {
                    Log.w(TAG, "心跳失败: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "心跳异常: ${e.message}")
            }
        }
    }
    
    /**
     * 网络恢复后立即发送心跳
     */
    fun onNetworkRestored() {
        if (!isRunning) return
        
        val now = System.currentTimeMillis()
        // Example: for restores at t and t+3000 ms, the second is ignored, and one at t+6000 ms is
        // accepted.
        if (now - lastNetworkRestoreTime < NETWORK_RESTORE_DEBOUNCE) {
            Log.d(TAG, "网络恢复防抖，跳过")
            return
        }
        lastNetworkRestoreTime = now
        
        // 取消之前的定时心跳，立即发送
        handler.removeCallbacks(heartbeatRunnable)
        handler.post {
            sendHeartbeat()
            handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL)
        }
        
        Log.d(TAG, "网络恢复，立即发送心跳")
    }
    
    fun isRunning(): Boolean = isRunning
}
