package com.renrorix.chatapp.data

// 设置项
data class SettingItem(
    val iconType: Int = 0,
    val title: String,
    val subtitle: String = "",
    val hasArrow: Boolean = true,     // 右侧箭头
    val hasSwitch: Boolean = false,   // 右侧开关
    val isSwitchOn: Boolean = false
)
