package com.renrorix.chatapp.network.dto

/**
 * 添加我的方式、隐私与通知开关；缺省（null）视为允许/开启。键名与 updateSettings 的 map 键相同。
 */
data class UserSettingDTO(
    val add_by_phone: Boolean? = null,
    val add_by_group: Boolean? = null,
    val add_by_id: Boolean? = null,
    val add_by_nearby: Boolean? = null,
    // 隐私设置
    val show_online_status: Boolean? = null,
    val allow_stranger_view: Boolean? = null,
    // 新消息通知（本机以 SessionManager 为准，服务端保存一份）
    val notification_enabled: Boolean? = null,
    val sound_enabled: Boolean? = null,
    val show_detail: Boolean? = null
)
