/*
 * Watches the default network and tells HeartbeatManager only when a connection comes back after a
 * loss. The first connection does not count. The networkLost flag is the only state: onLost sets
 * it and onAvailable clears it. Callbacks arrive only between register and unregister.
 */
package com.renrorix.chatapp.service

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

/**
 * 网络状态回调
 * 网络断开后恢复时通知 HeartbeatManager 立即发送心跳（防抖由 HeartbeatManager.onNetworkRestored 负责）
 */
class NetworkCallback(private val heartbeatManager: HeartbeatManager) : ConnectivityManager.NetworkCallback() {

    companion object {
        private const val TAG = "NetworkCallback"
    }

    // 注册时系统会立即回调一次当前网络的 onAvailable，只有之前断开过才算“恢复”
    @Volatile
    private var networkLost = false

    fun register(cm: ConnectivityManager) {
        cm.registerDefaultNetworkCallback(this)
    }

    fun unregister(cm: ConnectivityManager) {
        cm.unregisterNetworkCallback(this)
    }

    override fun onAvailable(network: Network) {
        // The flag is cleared before notifying, so a repeated onAvailable with no onLost in
        // between does not call onNetworkRestored twice.
        if (networkLost) {
            networkLost = false
            Log.d(TAG, "网络已恢复")
            heartbeatManager.onNetworkRestored()
        }
    }

    override fun onLost(network: Network) {
        Log.d(TAG, "网络已断开")
        networkLost = true
    }
}
