/*
 * Draws the nearby screen's header and routes its two actions: back goes to the caller's onBack,
 * and the relocate text either reloads nearby data or starts the permission request. The many
 * constructor fields are state holders that are only passed through unchanged to refreshNearbyData
 * or requestLocationPermission, so the header and the rest of the screen act on the same state.
 * Which branch runs depends on hasLocationPermission at the moment of the click, not when the
 * header was built.
 */
package com.renrorix.chatapp.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

/** Header row: back button, title and a "relocate" action. */
internal class NearbyTopBarContent(
    private val onBack: () -> Unit,
    private val hasLocationPermission: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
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
) {

    @Composable
    operator fun invoke() {
        // The three children share one full-width Box and are placed by their own alignment at
        // start, center and end, so the title stays centered whatever the widths of the side
        // items.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The size comes before clickable, so the tappable area is the 24dp icon; an
            // unspecified tint draws the drawable in its own colors.
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .clickable { onBack() }
                    .align(Alignment.CenterStart),
                tint = Color.Unspecified
            )
            Text(
                text = "附近的人",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // The permission flag is read inside the click lambda, so a grant that arrives after
            // composition is honoured on the next tap.
            Text(
                text = "重新定位",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clickable {
                        // With permission, reload data; otherwise ask for the location permission first
                        if (hasLocationPermission.value) {
                            // With permission, the same state holders are handed to
                            // refreshNearbyData, together with the refreshing flag and a final
                            // true argument.
                            refreshNearbyData(
                                context, scope, refreshing, loading, lat, lng, selectedGender,
                                minAge, maxAge, nearbyUsers, friendIds, sentRequestIds, true
                            )
                        } else {
                            // Without permission, the request gets the launcher and the denied,
                            // go-to-settings and callback-received flags along with the screen
                            // state, so the permission result can update the same holders.
                            requestLocationPermission(
                                context, scope, activity, hasLocationPermission, loading, lat, lng,
                                selectedGender, minAge, maxAge, nearbyUsers, friendIds, sentRequestIds,
                                permissionDenied, needGoToSettings, permissionLauncher,
                                permissionCallbackReceived
                            )
                        }
                    },
                color = Color(0xFF07C160),
                fontSize = 13.sp
            )
        }
    }
}
