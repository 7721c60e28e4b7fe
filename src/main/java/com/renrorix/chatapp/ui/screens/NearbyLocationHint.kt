/*
 * Picks one of three status messages from the permission flag and the current coordinates and
 * shows it as small text; reading the states inside the composable redraws the line whenever one
 * changes.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Status line describing the current location permission / positioning state. */
internal class NearbyLocationHint(
    private val hasLocationPermission: MutableState<Boolean>,
    private val lat: MutableState<Double>,
    private val lng: MutableState<Double>
) {

    @Composable
    operator fun invoke() {
        // Permission is checked first, so without it the permission message shows whatever the
        // coordinates hold; with permission, lat and lng both exactly 0.0 (for example, before any
        // fix arrives) count as still locating.
        val hint = if (!hasLocationPermission.value) {
            "未授予定位权限，请开启定位权限后查看附近的人"
        } else if (lat.value == 0.0 && lng.value == 0.0) {
            "正在定位中…请确保已开启GPS/网络定位"
        } else {
            "已获取定位，位置信息仅用于显示距离"
        }
        Text(
            text = hint,
            modifier = Modifier.padding(12.dp),
            color = Color(0xFF8D6E63),
            fontSize = 12.sp
        )
    }
}
