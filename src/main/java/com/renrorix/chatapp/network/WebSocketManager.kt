package com.renrorix.chatapp.network

/**
 * 实时连接状态。应用没有 WebSocket 连接，isOnline() 总是 false，
 * 所以聊天页始终从服务器拉取消息（见 ChatDetailScreen）。
 */
class WebSocketManager private constructor() {

    fun isOnline(): Boolean = false

    companion object {
        private val instance = WebSocketManager()

        fun getInstance(): WebSocketManager = instance
    }
}
