/*
 * Draws the nearby-people screen from state holders that the caller creates and passes into the
 * constructor. Content builds a column of sections from top to bottom: a top bar, a location hint,
 * filter chips, an optional refresh header, an optional permission-denied card, an optional
 * send-result line, and then a spinner, an empty message or the user list. Most sections are
 * produced by builder functions that take the same shared state objects, so a value written in one
 * section shows up in the others. Content only reads a few values to choose which sections to
 * show.
 */
package com.renrorix.chatapp.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

/**
 * 附近的人屏幕主体内容，拆分自 NearbyPeopleScreen
 * 负责头部、位置信息、筛选栏、权限提示以及附近用户列表的渲染
 */
class NearbyPeopleScreenBody(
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
    private val permissionCallbackReceived: MutableState<Boolean>,
    private val showFilterDialog: MutableState<Boolean>,
    private val sendResult: MutableState<String>,
    private val sortedNearbyUsers: State<List<NearbyUserDTO>>,
    private val nearbyMemberOnly: MutableState<Boolean>,
    private val showMemberDialog: MutableState<Boolean>,
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val requestMessage: MutableState<String>,
    private val showGreetDialog: MutableState<Boolean>
) {

    /**
     * Reads loading, nearbyUsers, permissionDenied, sendResult and sortedNearbyUsers through
     * .value, so a change to any of them recomposes this function and can add or remove sections.
     * It must be called from inside a composition.
     */
    @Composable
    fun Content() {
        // The sections keep a fixed top-to-bottom order, and the list at the bottom takes whatever
        // height is left after the bars above it.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 头部
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // Receives back, refresh and location-permission state (the launcher plus the
                // denied, settings and callback flags) and the same search inputs as the header
                // below. The call returns something that is invoked straight away with no
                // arguments to emit its UI.
                NearbyTopBarContent(
                    onBack,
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
                )()
            }

            // 位置信息栏
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFFFF8E1)
            ) {
                // Only needs the permission flag and the coordinates, so it can only show them.
                // The pale yellow Surface gives it a separate background from the white bars
                // around it.
                NearbyLocationHint(
                    hasLocationPermission,
                    lat,
                    lng
                )()
            }

            // 筛选栏
            Surface(
                color = Color.White
            ) {
                // Gets the gender, age-range and coordinate state plus the loading and result
                // holders, so a chip choice can change the search inputs and the list. Unlike its
                // neighbours, its result is not invoked again.
                NearbyFilterChipsContent(
                    selectedGender,
                    scope,
                    loading,
                    minAge,
                    maxAge,
                    lat,
                    lng,
                    nearbyUsers,
                    showFilterDialog
                )
            }

            // 有数据或有效缓存时显示的刷新栏
            if (nearbyUsers.value.isNotEmpty() || NearbyCache.hasValidCache()) {
                // Shown when the list has entries or when NearbyCache reports a valid cache, so an
                // empty list can still show this bar while a valid cache exists.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFE8F5E9)
                ) {
                    // Takes nearly the same arguments as the top bar, in a different order, so
                    // both write the same refresh, loading and result state.
                    NearbyPeopleHeaderContent(
                        loading,
                        hasLocationPermission,
                        context,
                        scope,
                        refreshing,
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
                    )()
                }
            }

            // 定位权限被拒绝时的提示卡片
            if (permissionDenied.value) {
                // Appears only while permissionDenied is true. The card's light red background
                // sets it apart from the bars above.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
                ) {
                    // The builder's result is called with the Card's column scope (this), so its
                    // content is laid out inside the card.
                    PermissionDeniedContent(
                        needGoToSettings,
                        context,
                        scope,
                        activity,
                        hasLocationPermission,
                        loading,
                        lat,
                        lng,
                        selectedGender,
                        minAge,
                        maxAge,
                        nearbyUsers,
                        friendIds,
                        sentRequestIds,
                        permissionDenied,
                        permissionLauncher,
                        permissionCallbackReceived
                    )(this)
                }
            }

            // 发送结果提示
            if (sendResult.value.isNotEmpty()) {
                // Any non-empty sendResult is shown as green text. An empty string hides the line,
                // so clearing the value is how the message goes away.
                Text(
                    text = sendResult.value,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color(0xFF07C160),
                    fontSize = 13.sp
                )
            }

            // There are four cases. Loading with an empty list shows only a spinner. Not loading
            // with an empty list shows the empty message. Loading with entries shows a small
            // refresh row above the list. Not loading with entries shows only the list.
            if (loading.value && nearbyUsers.value.isEmpty()) {
                // 首次加载
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The full-size spinner is used only on the first load, when there are no rows
                    // yet to keep on screen.
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
            } else if (nearbyUsers.value.isEmpty()) {
                // 空列表
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The grey placeholder text fills the area the list would use, centred in a
                    // padded box.
                    Text(
                        text = "\u9644\u8fd1\u6682\u65e0\u7528\u6237",
                        color = Color(0xFF999999),
                        fontSize = 14.sp
                    )
                }
            } else {
                // 已有数据时在列表上方显示刷新状态
                if (loading.value) {
                    // Lets a reload show progress while the current rows stay visible. It uses the
                    // same green background as the refresh header.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFE8F5E9))
                            .padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Scaled down to 12dp with a 2dp stroke so it fits in the thin row next to
                        // the text.
                        CircularProgressIndicator(
                            modifier = Modifier.size(12.dp),
                            color = Color(0xFF07C160),
                            strokeWidth = 2.dp
                        )
                        // The leading space in the string separates the text from the spinner,
                        // because the Row adds no spacing between them.
                        Text(
                            text = " \u6b63\u5728\u5237\u65b0...",
                            color = Color(0xFF07C160),
                            fontSize = 12.sp
                        )
                    }
                }

                // weight(1f) comes from the enclosing Column scope. It gives the list the
                // remaining height, so it scrolls inside that space instead of pushing the
                // sections above it off screen.
                LazyColumn(
                    modifier = Modifier.weight(1f)
                ) {
                    // Which branch runs is decided by nearbyUsers, but the rows come from
                    // sortedNearbyUsers. No key is given, so rows are identified only by their
                    // position. Each row's builder gets the whole sorted list and is then called
                    // with the item scope and the row index.
                    items(sortedNearbyUsers.value.size) { index ->
                        NearbyItemContent(
                            sortedNearbyUsers.value,
                            friendIds,
                            sentRequestIds,
                            nearbyMemberOnly,
                            showMemberDialog,
                            selectedUser,
                            requestMessage,
                            showGreetDialog
                        )(this, index)
                    }
                }
            }
        }
    }
}
