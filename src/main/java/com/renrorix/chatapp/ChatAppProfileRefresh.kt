/*
 * Selects the profile tab, then increments the shared counter so readers of it see a new value and
 * reload.
 */
package com.renrorix.chatapp

import androidx.compose.runtime.MutableState

internal suspend fun chatAppProfileRefresh(currentTab: MutableState<String>, profileRefreshKey: MutableState<Int>) {
    currentTab.value = "profile"
    // 触发个人页刷新
    profileRefreshKey.value = profileRefreshKey.value + 1
}
