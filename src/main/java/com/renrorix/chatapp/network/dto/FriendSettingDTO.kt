package com.renrorix.chatapp.network.dto

/**
 * 好友设置：备注 / 免打扰 / 拉黑。
 */
data class FriendSettingDTO(
    val remark: String = "",
    val is_muted: Boolean = false,
    val is_blacklist: Boolean = false
)
