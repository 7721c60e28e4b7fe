/*
 * Builds the header row of the nearby-people list: a status label on the left and a tap-to-refresh
 * control on the right. The class keeps references to state objects owned by its caller and reads
 * loading, refreshing and NearbyCache while composing. A tap goes through onRefreshClick, which
 * takes one of two paths depending on hasLocationPermission. Without permission it hands the
 * permission state and launcher to requestLocationPermission. With permission it calls
 * refreshNearbyData as a manual refresh. Whatever those functions write into the shared states is
 * shown when this row recomposes.
 */
package com.renrorix.chatapp.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

internal class NearbyPeopleHeaderContent(
    private val loading: MutableState<Boolean>,
    private val hasLocationPermission: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val lat: MutableState<Double>,
    private val lng: MutableState<Double>,
    private val selectedGender: MutableState<String>,
    private val minAge: MutableState<String>,
    private val maxAge: MutableState<String>,
    private val nearbyUsers: MutableState<List<NearbyUserDTO>>,
    private val friendIds: MutableSet<String>,
    private val sentRequestIds: MutableSet<String>,
    private val activity: Activity?,
    private val permissionDenied: MutableState<Boolean>,
    private val needGoToSettings: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionCallbackReceived: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // 缓存状态和刷新按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // 缓存状态显示
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Branch order sets precedence: when loading is true the loading text wins even if
                // a valid cache exists. The cache label with its formatted NearbyCache.timestamp
                // appears only when not loading and hasValidCache() holds. Otherwise the "latest
                // data" text is shown.
                val statusText = when {
                    loading.value -> "正在获取最新数据..."
                    NearbyCache.hasValidCache() -> "显示缓存数据 · ${formatCacheTime(NearbyCache.timestamp)}"
                    else -> "已获取最新数据"
                }

                Text(
                    text = statusText,
                    color = Color(0xFF666666),
                    fontSize = 12.sp
                )
            }

            // 刷新按钮
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable {
                    // The fields are passed explicitly, and onRefreshClick's parameters shadow
                    // them with the same objects.
                    onRefreshClick(
                        hasLocationPermission,
                        context,
                        scope,
                        refreshing,
                        loading,
                        lat,
                        lng,
                        selectedGender,
                        minAge,
                        maxAge,
                        nearbyUsers,
                        friendIds,
                        sentRequestIds,
                        activity,
                        permissionDenied,
                        needGoToSettings,
                        permissionLauncher,
                        permissionCallbackReceived
                    )
                }
            ) {
                // Reading refreshing.value here makes the control switch between spinner and plain
                // label whenever that state changes.
                if (refreshing.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color(0xFF07C160),
                        strokeWidth = 2.dp
                    )
                    Text(
                        "刷新中...",
                        color = Color(0xFF07C160),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 4.dp)
                    )
                } else {
                    Text(
                        "🔄 刷新",
                        color = Color(0xFF07C160),
                        fontSize = 12.sp
                    )
                }
            }
        }
    }

    /**
     * Dispatches a tap without doing any work itself. hasLocationPermission is read at tap time,
     * so a grant that lands between taps sends the next tap straight to a refresh.
     */
    private fun onRefreshClick(
        hasLocationPermission: MutableState<Boolean>,
        context: Context,
        scope: CoroutineScope,
        refreshing: MutableState<Boolean>,
        loading: MutableState<Boolean>,
        lat: MutableState<Double>,
        lng: MutableState<Double>,
        selectedGender: MutableState<String>,
        minAge: MutableState<String>,
        maxAge: MutableState<String>,
        nearbyUsers: MutableState<List<NearbyUserDTO>>,
        friendIds: MutableSet<String>,
        sentRequestIds: MutableSet<String>,
        activity: Activity?,
        permissionDenied: MutableState<Boolean>,
        needGoToSettings: MutableState<Boolean>,
        permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        permissionCallbackReceived: MutableState<Boolean>
    ) {
        // The permission path gets the launcher, the denial and settings flags, and the callback
        // flag, but not refreshing. That means the spinner state is never handed over on this
        // path.
        if (!hasLocationPermission.value) {
            requestLocationPermission(
                context, scope, activity,
                hasLocationPermission, loading,
                lat, lng, selectedGender, minAge, maxAge,
                nearbyUsers, friendIds, sentRequestIds,
                permissionDenied, needGoToSettings,
                permissionLauncher, permissionCallbackReceived
            )
        } else {
            // isManualRefresh = true tags this call as user-triggered. This is the only call in
            // this file that receives refreshing.
            refreshNearbyData(
                context, scope, refreshing, loading,
                lat, lng, selectedGender,
                minAge, maxAge, nearbyUsers,
                friendIds, sentRequestIds, isManualRefresh = true
            )
        }
    }
}
