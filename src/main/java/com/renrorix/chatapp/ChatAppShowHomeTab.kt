/*
 * Resets the selected bottom tab to home by writing currentTab.
 */
package com.renrorix.chatapp

import androidx.compose.runtime.MutableState

/**
 * 切换回首页 Tab
 */
internal suspend fun chatAppShowHomeTab(currentTab: MutableState<String>) {
    currentTab.value = "home"
}
