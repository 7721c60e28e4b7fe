/*
 * Actions for nearby users, the customer-service chat and the site display config. Most of them
 * hand the API call straight to dataCall or unitCall. Three pass dataCall a mapping lambda that
 * turns an untyped map payload into a typed value: AdminStatus, WebsiteConfig or the unread count.
 * Every lookup uses as? with a fallback, so a missing key or a value of the wrong type gives
 * false, an empty name, null or 0 instead of throwing. Numbers are read as Number, so any numeric
 * form converts; for example, a count of 3.0 becomes 3.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.ChatMessageListResponse
import com.renrorix.chatapp.network.dto.ChatMessageRequest
import com.renrorix.chatapp.network.dto.NearbyUserDTO
import com.renrorix.chatapp.network.dto.ServiceChatMessageDTO

// ── 附近的人、在线客服、网站配置 ──

/** 搜索附近的人 */
internal suspend fun UserRepository.listNearbyUsersAction(
    gender: String,
    minAge: Int,
    maxAge: Int,
    lat: Double,
    lng: Double
): Result<List<NearbyUserDTO>> = dataCall("获取附近的人失败") { api.listNearbyUsers(gender, minAge, maxAge, lat, lng) }

/** 记录一次附近的人分享 */
internal suspend fun UserRepository.recordNearbyShareAction(): Result<Map<String, Any>> =
    dataCall("记录分享失败") { api.recordNearbyShare() }

/** 在线客服状态：data 为 {is_online, admin_name, admin_id, last_active} */
internal suspend fun UserRepository.getAdminStatusAction(): Result<UserRepository.AdminStatus> =
    dataCall("获取客服状态失败", { api.getAdminStatus() }) { data ->
        UserRepository.AdminStatus(
            isOnline = data["is_online"] as? Boolean ?: false,
            adminName = data["admin_name"] as? String ?: "",
            adminId = (data["admin_id"] as? Number)?.toLong(),
            lastActive = data["last_active"] as? String
        )
    }

/** 网站显示配置：缺少的键取 WebsiteConfig 的默认值 */
internal suspend fun UserRepository.getWebsiteConfigAction(): Result<WebsiteConfig> =
    dataCall("获取配置失败", { api.getWebsiteConfig() }) { data ->
        val defaults = WebsiteConfig()
        // A flag is taken from the map only when its value is a Boolean. Otherwise the value from
        // a default-constructed WebsiteConfig is kept. For example, {burn_message_enabled=false}
        // sets only that flag and leaves the other four at their defaults. The string "true" is
        // not a Boolean, so it also falls back to the default.
        WebsiteConfig(
            memberOnlyChat = data["member_only_chat"] as? Boolean ?: defaults.memberOnlyChat,
            monthlyVipVisible = data["monthly_vip_visible"] as? Boolean ?: defaults.monthlyVipVisible,
            contactCheckVisible = data["contact_check_visible"] as? Boolean ?: defaults.contactCheckVisible,
            burnMessageEnabled = data["burn_message_enabled"] as? Boolean ?: defaults.burnMessageEnabled,
            nearbyMemberOnly = data["nearby_member_only"] as? Boolean ?: defaults.nearbyMemberOnly
        )
    }

/** 发送消息给客服 */
internal suspend fun UserRepository.sendChatMessageAction(content: String): Result<ServiceChatMessageDTO> =
    dataCall("发送失败") { api.sendChatMessage(ChatMessageRequest(content)) }

/** 获取客服聊天消息 */
internal suspend fun UserRepository.listChatMessagesAction(): Result<ChatMessageListResponse> =
    dataCall("获取消息失败") { api.listChatMessages() }

/** 客服未读消息数：data 为 {count} */
internal suspend fun UserRepository.getServiceChatUnreadCountAction(): Result<Int> =
    dataCall("获取未读数失败", { api.getServiceChatUnreadCount() }) { data ->
        (data["count"] as? Number)?.toInt() ?: 0
    }

/** 客服聊天标记已读 */
internal suspend fun UserRepository.markServiceChatReadAction(): Result<Unit> =
    unitCall("操作失败") { api.markServiceChatRead() }
