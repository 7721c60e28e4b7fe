/*
 * Renders the notice shown after location permission was refused, with a button whose action
 * depends on needGoToSettings. That flag selects both the explanatory text and the click path.
 * When it is true, the button opens location settings. Otherwise the button calls
 * requestLocationPermission with every state holder this class was built with, including the
 * coordinates, the filter values, the nearby user list and the friend and request id sets. The
 * button's content is drawn by PermissionTextButtonContent from the same flag.
 */
package com.renrorix.chatapp.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own. Each constructor argument is a reference shared with the caller, so
 * whatever requestLocationPermission writes to these holders is seen through the caller's own
 * references.
 */
internal class PermissionDeniedContent(
    private val needGoToSettings: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val activity: Activity?,
    private val hasLocationPermission: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val lat: MutableState<Double>,
    private val lng: MutableState<Double>,
    private val selectedGender: MutableState<String>,
    private val minAge: MutableState<String>,
    private val maxAge: MutableState<String>,
    private val nearbyUsers: MutableState<List<NearbyUserDTO>>,
    private val friendIds: MutableSet<String>,
    private val sentRequestIds: MutableSet<String>,
    private val permissionDenied: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionCallbackReceived: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The heading is always the same red bold text. Only the line below it changes with
            // needGoToSettings.
            Text(text = "定位权限被拒绝", color = Color(0xFFFF3B30), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Reading the flag during composition makes the supporting text recompose when the
            // flag flips, for example from the default-location message to the go-to-settings
            // message.
            val isNeedGoToSettings = needGoToSettings.value
            val supportingText = if (isNeedGoToSettings) {
                "系统已不再弹出权限请求，请点击下方按钮前往设置，在「权限管理」中开启定位权限后返回本页面。"
            } else {
                "无法获取您的精确位置，将使用默认位置展示附近用户。如需精确距离，请授予定位权限。"
            }
            Text(
                text = supportingText,
                modifier = Modifier.padding(top = 4.dp),
                color = Color(0xFF666666),
                fontSize = 12.sp
            )
            TextButton(
                onClick = {
                    // The state is read at click time, not at composition time
                    if (needGoToSettings.value) {
                        goToLocationSettings(context)
                    } else {
                        // needGoToSettings is passed on along with permissionLauncher and
                        // permissionCallbackReceived. This gives the call the same flag that
                        // chooses this screen's text and button action.
                        requestLocationPermission(
                            context = context,
                            scope = scope,
                            activity = activity,
                            hasLocationPermission = hasLocationPermission,
                            loading = loading,
                            lat = lat,
                            lng = lng,
                            selectedGender = selectedGender,
                            minAge = minAge,
                            maxAge = maxAge,
                            nearbyUsers = nearbyUsers,
                            friendIds = friendIds,
                            sentRequestIds = sentRequestIds,
                            permissionDenied = permissionDenied,
                            needGoToSettings = needGoToSettings,
                            permissionLauncher = permissionLauncher,
                            permissionCallbackReceived = permissionCallbackReceived
                        )
                    }
                },
                content = { PermissionTextButtonContent(needGoToSettings)(this) }
            )
        }
    }
}
