/*
 * Waits 1.5 seconds, then treats an unanswered location permission request as denied and points
 * the user to the settings page.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * 请求地理位置。
 */
internal suspend fun awaitLocationPermissionCallback(
    permissionCallbackReceived: MutableState<Boolean>,
    hasLocationPermission: MutableState<Boolean>,
    needGoToSettings: MutableState<Boolean>,
    permissionDenied: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    context: android.content.Context
) {
    // 若 1.5 秒内未收到权限回调且仍无权限，引导用户去设置页开启
    delay(1500L)
    // Both flags must be false, so a received callback or an already granted permission leaves
    // every state untouched.
    if (!permissionCallbackReceived.value && !hasLocationPermission.value) {
        needGoToSettings.value = true
        permissionDenied.value = true
        loading.value = false
        showGoLocationSettingsDialog(context)
    }
}
