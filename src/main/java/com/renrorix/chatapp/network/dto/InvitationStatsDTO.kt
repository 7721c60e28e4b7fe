package com.renrorix.chatapp.network.dto

/**
 * 邀请统计。
 */
data class InvitationStatsDTO(
    val invite_count: Int = 0
)
