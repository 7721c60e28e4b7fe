/*
 * Resets polling, switches the local message store to the session user, then caches friends and
 * groups.
 */
package com.renrorix.chatapp

import android.content.Context
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.service.MessagePollingService

/**
 * 切换用户：停止旧用户轮询 + 初始化新用户数据库
 *
 * 必须在协程中调用（数据库操作是 suspend）。
 */
internal suspend fun chatAppSwitchUser(context: Context) {
    // A null id becomes empty, which skips both steps below, but caching still runs.
    val userId = SessionManager.getUserId() ?: ""
    if (userId.isNotEmpty()) {
        // 停止旧用户的轮询任务
        MessagePollingService.clearAllFlows()
        LocalMessageRepository.getInstance(context).switchUser(userId)
    }
    chatAppCacheFriendsAndGroups(context)
}
