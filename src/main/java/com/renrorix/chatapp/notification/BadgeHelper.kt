/*
 * Keeps the launcher badge in step with unread counts. calculateTotalUnread sums the unmuted
 * private and group unread counts from the local database. updateBadge passes a count to
 * NotificationHelper. refreshHonorBadgeViaPush computes the same total on a background scope and
 * posts it to the server's badge endpoint. Failures on either path are logged, not thrown.
 */
package com.renrorix.chatapp.notification

import android.content.Context
import android.util.Log
import com.renrorix.chatapp.App
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.ApiClient
import com.renrorix.chatapp.network.dto.BadgeRefreshRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 桌面角标
 * 非荣耀设备：本地计算未读总数，通过纯角标通知（NotificationHelper.setBadgeCount）更新；
 * 荣耀设备：请求后台通过荣耀推送下发角标（POST api/push/badge）。
 */
object BadgeHelper {
    private const val TAG = "BadgeHelper"

    /**
     * The SupervisorJob keeps one failed refresh from cancelling later refreshes launched on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 私聊 + 群聊的未读总数（本地数据库，免打扰会话不计入）
     */
    suspend fun calculateTotalUnread(): Int = withContext(Dispatchers.IO) {
        try {
            val repo = LocalMessageRepository.getInstance(App.instance)
            // A null count from either DAO is treated as 0, so 3 private unread and a null group
            // count give 3.
            val privateUnread = repo.chatDao.getUnmutedTotalUnreadCount() ?: 0
            val groupUnread = repo.groupChatDao.getUnmutedTotalUnreadCount() ?: 0
            privateUnread + groupUnread
        } catch (e: Exception) {
            Log.e(TAG, "计算未读总数失败", e)
            // Any exception returns 0 instead of reaching the caller.
            0
        }
    }

    /**
     * 通过系统通知的 number 更新桌面角标
     */
    fun updateBadge(context: Context, count: Int) {
        NotificationHelper.setBadgeCount(context, count)
    }

    /**
     * 荣耀设备：计算未读总数后请求后台通过荣耀推送刷新角标
     * title/content 为触发刷新的消息（仅记录日志）
     */
    fun refreshHonorBadgeViaPush(title: String? = null, content: String? = null) {
        scope.launch {
            try {
                val count = calculateTotalUnread()
                // Only the HTTP code is logged; a non-success code is not treated as a failure.
                val resp = ApiClient.apiService.pushBadge(BadgeRefreshRequest(count))
                Log.d(TAG, "荣耀角标刷新: count=$count, title=$title, http=${resp.code()}")
            } catch (e: Exception) {
                Log.e(TAG, "荣耀角标刷新失败", e)
            }
        }
    }
}
