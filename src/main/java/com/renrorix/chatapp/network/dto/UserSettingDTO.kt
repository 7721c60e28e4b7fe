package com.renrorix.chatapp.network.dto

/**
 * 添加我的方式；缺省（null）视为允许。键名与 updateSettings 的 map 键相同。
 */
data class UserSettingDTO(
    val add_by_phone: Boolean? = null,
    val add_by_group: Boolean? = null,
    val add_by_id: Boolean? = null,
    val add_by_nearby: Boolean? = null
)
