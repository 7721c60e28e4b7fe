/*
 * Waits 1.5 seconds after a location permission request. If no permission callback has arrived and
 * permission is still missing, it marks the request denied and shows the go-to-settings dialog.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 请求定位权限后延迟检查：若未收到权限回调且仍无权限，则标记拒绝并提示前往设置 */
internal class LocationPermissionCheck(
    private val permissionCallbackReceivedState: MutableState<Boolean>,
    private val hasLocationPermissionState: MutableState<Boolean>,
    private val needGoToSettingsState: MutableState<Boolean>,
    private val permissionDeniedState: MutableState<Boolean>,
    private val context: Context
) {
    suspend operator fun invoke() {
        delay(1500)
        // The fallback runs only if both flags are false. A received callback or a granted
        // permission skips it.
        if (!permissionCallbackReceivedState.value && !hasLocationPermissionState.value) {
            needGoToSettingsState.value = true
            permissionDeniedState.value = true
            showGoLocationSettingsDialog(context)
        }
    }
}
