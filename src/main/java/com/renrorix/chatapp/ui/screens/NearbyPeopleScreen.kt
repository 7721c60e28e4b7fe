/*
 * Drives the nearby-people screen: it gets location permission, obtains a position, and loads
 * nearby users, the user's contact ids and recent outgoing request ids into Compose state that the
 * screen and its dialogs read. Location work goes through fetchLocationAndLoad, which hands
 * coordinates to a callback, while onLocationObtained fans them out to three loads that each
 * finish in their own coroutine, in any order. Permission handling is split across
 * requestLocationPermission, the launcher result and an ON_RESUME re-check, which all share
 * hasLocationPermission, permissionDenied and needGoToSettings. On first composition a valid
 * NearbyCache is shown instead of fetching, and the filter dialog reloads the list with the last
 * known coordinates.
 */
package com.renrorix.chatapp.ui.screens

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.currentUser
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.WebsiteConfig
import com.renrorix.chatapp.network.dto.NearbyUserDTO
import com.renrorix.chatapp.ui.components.MemberRequiredDialog
import com.renrorix.chatapp.utils.LocationUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Turns an epoch-millisecond timestamp into a relative label with whole-unit truncation, e.g. a
 * diff of 150_000 ms gives 150_000 / 60_000 = 2 minutes, and 7_199_999 ms still gives 1 hour.
 */
internal fun formatCacheTime(timestamp: Long): String {
    // Zero means no timestamp was ever recorded, so no label is shown.
    if (timestamp == 0L) return ""
    val diff = System.currentTimeMillis() - timestamp
    return when {
        // A timestamp in the future gives a negative diff, which also lands in this first branch.
        diff < 60_000 -> "刚刚"
        diff < 3_600_000 -> "${diff / 60_000}分钟前"
        diff < 86_400_000 -> "${diff / 3_600_000}小时前"
        else -> "${diff / 86_400_000}天前"
    }
}

/**
 * Fills the profile region from reverse geocoding only when the region is blank; every early
 * return leaves the profile untouched.
 */
internal suspend fun autoFillRegionIfEmpty(context: Context, lat: Double, lng: Double) {
    // A fallback position is not where the user is, so geocoding it would store a wrong region.
    if (LocationUtils.isFallbackLocation(lat, lng)) return
    val profileResult = UserRepository.getProfile()
    val region = when (profileResult) {
        is Result.Success -> profileResult.data.region
        is Result.Error -> null
    }
    // A server region that is present, even an empty one, wins over the local currentUser value;
    // only a failed profile fetch falls back to the local region.
    if ((region ?: currentUser.value.region).isNotBlank()) return
    val address = LocationUtils.getAddressFromLocation(context, lat, lng)
    if (address.isBlank()) return
    // The geocoded address is stored verbatim as the region.
    val updateResult = UserRepository.updateProfile(region = address)
    if (updateResult is Result.Success) {
        // The server's returned profile replaces currentUser, so the rest of the app sees the new
        // region without another fetch.
        currentUser.value = updateResult.data
        Toast.makeText(context, "已自动填充地区：$address", Toast.LENGTH_SHORT).show()
    } else if (updateResult is Result.Error) {
        Log.e("NearbyPeople", "地区自动填充失败: ${updateResult.message}")
    }
}

/**
 * Runs the location fetch in a coroutine of scope and calls onResult on that coroutine once
 * coordinates are known; onResult is called even for a fallback position.
 */
private fun fetchLocationAndLoad(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    onResult: (lat: Double, lng: Double) -> Unit
) {
    scope.launch {
        val (lat, lng) = LocationUtils.fetchLocation(context)
        // Launched separately so profile and geocoding calls never delay onResult; its failures
        // only show up in the log.
        scope.launch { autoFillRegionIfEmpty(context, lat, lng) }
        onResult(lat, lng)
    }
}

/**
 * Loads nearby users for the given filter and position and always calls onResult exactly once, so
 * callers can clear their busy flag in it.
 */
internal fun loadNearby(
    scope: kotlinx.coroutines.CoroutineScope,
    gender: String,
    minAge: String,
    maxAge: String,
    lat: Double,
    lng: Double,
    onResult: (List<NearbyUserDTO>) -> Unit
) {
    scope.launch {
        val result = UserRepository.listNearbyUsers(
            gender = gender,
            minAge = minAge.toIntOrNull() ?: 0,
            maxAge = maxAge.toIntOrNull() ?: 0,
            lat = lat,
            lng = lng
        )
        onResult(
            when (result) {
                is Result.Success -> result.data
                is Result.Error -> emptyList()
            }
        )
    }
}

/**
 * Reports the ids of the user's contacts; on error an empty set is reported, and callers that
 * clear and refill will then show nobody as a friend.
 */
private fun loadFriendIds(
    scope: kotlinx.coroutines.CoroutineScope,
    onResult: (Set<String>) -> Unit
) {
    scope.launch {
        val result = UserRepository.listContacts()
        onResult(
            when (result) {
                is Result.Success -> result.data.map { it.id }.toSet()
                is Result.Error -> emptySet()
            }
        )
    }
}

/**
 * Reports target ids of outgoing requests still pending and created within the last 24 hours; an
 * error reports an empty set.
 */
private fun loadOutgoingRequests(
    scope: kotlinx.coroutines.CoroutineScope,
    onResult: (Set<String>) -> Unit
) {
    scope.launch {
        val result = UserRepository.listOutgoingFriendRequests()
        if (result is Result.Success) {
            val now = System.currentTimeMillis()
            // 24 * 60 * 60 * 1000 = 86_400_000 ms, computed in Long.
            val dayMs = 24 * 60 * 60 * 1000L
            // Only pending requests from the last 24 hours count as sent
            onResult(result.data.filter { it.status == "pending" }.filter { req ->
                val createdAt = parseCreatedAt(req.created_at, now)
                // With now as the fallback, an unparseable created_at counts as just created, so
                // that request stays marked as sent; one created 25 hours ago is dropped.
                createdAt > now - dayMs
            }.map { it.target_id }.toSet())
        } else {
            onResult(emptySet())
        }
    }
}

/**
 * Returns epoch milliseconds for an ISO-like timestamp or the given fallback; a new formatter is
 * built per call, so no SimpleDateFormat instance is shared between coroutines.
 */
private fun parseCreatedAt(createdAt: String, fallback: Long): Long {
    return try {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        // The zone is chosen from the uncut string, before the suffix is removed on the next
        // lines.
        format.timeZone = TimeZone.getTimeZone(if (createdAt.endsWith("Z")) "UTC" else "GMT+08:00")
        // Anything from "+" or "Z" on is cut off, and the remaining wall time is read in UTC after
        // a "Z", else in GMT+08:00. DateFormat.parse(String) ignores trailing text after the seconds, so
        // fractional seconds are dropped. A null result or an exception yields `fallback`.
        format.parse(createdAt.substringBefore("+").substringBefore("Z"))?.time ?: fallback
    } catch (_: Exception) {
        fallback
    }
}

/**
 * Stores the coordinates, then starts three independent loads; only the nearby-users load clears
 * loading, so the spinner ignores the friend and request loads.
 */
internal fun onLocationObtained(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    lat: MutableState<Double>,
    lng: MutableState<Double>,
    selectedGender: MutableState<String>,
    minAge: MutableState<String>,
    maxAge: MutableState<String>,
    nearbyUsers: MutableState<List<NearbyUserDTO>>,
    friendIds: MutableSet<String>,
    sentRequestIds: MutableSet<String>,
    latitude: Double,
    longitude: Double,
    writeCache: Boolean = false
) {
    lat.value = latitude; lng.value = longitude
    // Only a refresh writes NearbyCache (writeCache, through onLocationUpdated).
    loadNearby(scope, selectedGender.value, minAge.value, maxAge.value, latitude, longitude) { users -> nearbyUsers.value = users; if (writeCache) NearbyCache.update(users, latitude, longitude); loading.value = false }
    // Clearing before adding drops ids that are no longer contacts instead of merging old and new.
    loadFriendIds(scope) { friendIds.clear(); friendIds.addAll(it) }
    loadOutgoingRequests(scope) { sentRequestIds.clear(); sentRequestIds.addAll(it) }
}

/**
 * Same work as onLocationObtained, with the one difference that the finished list is written to
 * NearbyCache.
 */
internal fun onLocationUpdated(
    scope: kotlinx.coroutines.CoroutineScope, loading: MutableState<Boolean>, lat: MutableState<Double>, lng: MutableState<Double>,
    selectedGender: MutableState<String>, minAge: MutableState<String>, maxAge: MutableState<String>,
    nearbyUsers: MutableState<List<NearbyUserDTO>>, friendIds: MutableSet<String>, sentRequestIds: MutableSet<String>,
    latitude: Double, longitude: Double
) = onLocationObtained(scope, loading, lat, lng, selectedGender, minAge, maxAge, nearbyUsers, friendIds, sentRequestIds, latitude, longitude, writeCache = true)

/**
 * Raises the chosen busy flag and starts a location fetch whose result goes to
 * NearbyLocationUpdateCallback.
 */
internal fun refreshNearbyData(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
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
    isManualRefresh: Boolean = false
) {
    // With isManualRefresh set, the list stays visible and only the refreshing flag toggles;
    // otherwise the full-screen spinner replaces it.
    val busy = if (isManualRefresh) refreshing else loading
    busy.value = true
    // The same flag raised above is handed to the callback, so a manual refresh receives
    // refreshing rather than loading.
    fetchLocationAndLoad(context, scope, NearbyLocationUpdateCallback(scope, busy, lat, lng, selectedGender, minAge, maxAge, nearbyUsers, friendIds, sentRequestIds))
}

/**
 * Chooses one of three paths: load at once when permission is held, send the user to settings when
 * the system will no longer prompt, or show an explanation dialog before requesting.
 */
internal fun requestLocationPermission(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    activity: Activity?,
    hasLocationPermission: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    lat: MutableState<Double>,
    lng: MutableState<Double>,
    selectedGender: MutableState<String>,
    minAge: MutableState<String>,
    maxAge: MutableState<String>,
    nearbyUsers: MutableState<List<NearbyUserDTO>>,
    friendIds: MutableSet<String>,
    sentRequestIds: MutableSet<String>,
    permissionDenied: MutableState<Boolean>,
    needGoToSettings: MutableState<Boolean>,
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionCallbackReceived: MutableState<Boolean>
) {
    // Permission is already held, so no dialog appears and the full-screen spinner covers the
    // fetch.
    if (hasLocationPermission.value) {
        loading.value = true
        fetchLocationAndLoad(context, scope, NearbyLocationCallback(scope, loading, lat, lng, selectedGender, minAge, maxAge, nearbyUsers, friendIds, sentRequestIds))
        return
    }
    // shouldShowRequestPermissionRationale is false both before the first request and after a
    // permanent denial; permissionDenied separates the two, so only a prior denial leads to the
    // settings dialog.
    if (activity != null && !shouldShowRationale(activity) && permissionDenied.value) {
        needGoToSettings.value = true
        showGoLocationSettingsDialog(context)
        return
    }
    // Not cancelable, so the dialog closes only through one of its two buttons; Cancel leaves
    // every flag unchanged and loading stays false.
    AlertDialog.Builder(context)
        .setTitle("定位权限说明")
        .setMessage("需要获取您的位置信息，用于\"附近的人\"功能推荐附近用户并显示距离。您可以随时在系统设置中关闭此权限。")
        .setPositiveButton("授权") { _, _ ->
            permissionCallbackReceived.value = false
            try {
                permissionLauncher.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
                // Gives the permission callback 1500 ms to arrive; with none, falls back to the
                // system settings page. A later callback still overwrites both flags.
                scope.launch { awaitLocationPermissionCallback(permissionCallbackReceived, hasLocationPermission, needGoToSettings, permissionDenied, loading, context) }
            } catch (e: Exception) {
                // If the launcher cannot start, the settings page is the only remaining way to
                // grant permission.
                needGoToSettings.value = true
                showGoLocationSettingsDialog(context)
            }
        }
        .setNegativeButton("取消", null)
        .setCancelable(false)
        .show()
}

/**
 * Opens the greeting dialog for a user, or the member dialog when adding is restricted to members.
 */
internal fun attemptAddFriend(
    nearbyMemberOnly: MutableState<Boolean>,
    showMemberDialog: MutableState<Boolean>,
    selectedUser: MutableState<NearbyUserDTO?>,
    requestMessage: MutableState<String>,
    showGreetDialog: MutableState<Boolean>,
    nearbyUser: NearbyUserDTO
) {
    val me = currentUser.value
    // Either membership flag is enough, e.g. isMember = false with inviteRewardMember = true
    // passes.
    val isMember = me.isMember || me.inviteRewardMember
    // All three conditions must hold to block; nearbyApproved lets a non-member through even when
    // the restriction is on.
    if (nearbyMemberOnly.value && !isMember && !me.nearbyApproved) {
        showMemberDialog.value = true
        return
    }
    selectedUser.value = nearbyUser
    // The greeting is reset on every attempt, so text edited for a previous user is not reused.
    requestMessage.value = "你好，我是${currentUser.value.name}"
    showGreetDialog.value = true
}

@Composable
fun NearbyPeopleScreen(
    onBack: () -> Unit,
    onSendGreeting: (String, String) -> Unit = { _, _ -> },
    onOpenMember: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = androidx.compose.ui.platform.LocalContext.current

    // All screen state lives in remembered holders shared by reference with the helpers below, so
    // their writes show up here.
    val showSendDialog = remember { mutableStateOf(false) }
    val targetUser = remember { mutableStateOf<NearbyUserDTO?>(null) }
    // Seeded once from the name at first composition; attemptAddFriend rewrites it each time.
    val sendMessage = remember { mutableStateOf("你好，我是${currentUser.value.name}") }
    val filterGender = remember { mutableStateOf("全部") }
    val ageMin = remember { mutableStateOf("") }
    val ageMax = remember { mutableStateOf("") }
    val showFilterSheet = remember { mutableStateOf(false) }
    val nearbyMemberOnly = remember { mutableStateOf(false) }
    val showMemberDialog = remember { mutableStateOf(false) }

    // Reads whether adding nearby people needs membership; any failure, or a config that is not a
    // WebsiteConfig, leaves the restriction off.
    LaunchedEffect(Unit) {
        val configResult = UserRepository.getWebsiteConfig()
        if (configResult !is Result.Success) return@LaunchedEffect
        val config = configResult.data as? WebsiteConfig
        nearbyMemberOnly.value = config?.nearbyMemberOnly ?: false
        if (!nearbyMemberOnly.value) return@LaunchedEffect
        // Only when the restriction is on is the profile refreshed, so the membership flags that
        // attemptAddFriend checks are current.
        val profileResult = UserRepository.getProfile()
        if (profileResult is Result.Success) {
            currentUser.value = profileResult.data
        }
    }

    // Starts with the cached list so cached users are visible before any load finishes.
    val nearbyUsers = remember { mutableStateOf<List<NearbyUserDTO>>(NearbyCache.users) }
    // Users within 100 km come first, the rest follow ordered by distance
    val sortedUsers = remember {
        // Recomputed only when nearbyUsers changes, not on every recomposition.
        derivedStateOf {
            val withDistance = nearbyUsers.value.map { user ->
                // Metres become km; an unreadable distance stays 99999 km, among the far users.
                val km = user.distance.replace("km", "").replace("m", "").toDoubleOrNull()
                    ?.let { if (user.distance.endsWith("km")) it else it / 1000.0 } ?: 99999.0
                // The third element flags virtual users so the sort below can order them.
                Triple(user, km, user.isVirtualUser)
            }
            // Exactly 100.0 km counts as within.
            val within = withDistance.filter { it.second <= 100.0 }
            val beyond = withDistance.filter { it.second > 100.0 }
            (within.sortedWith(compareByDescending<Triple<NearbyUserDTO, Double, Boolean>> { it.third }.thenBy { it.second }) +
                beyond.sortedBy { it.second }).map { it.first }
        }
    }
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val isSubmittingRequests = remember { mutableStateOf(false) }
    val sendResultMsg = remember { mutableStateOf("") }
    // Sets backed by snapshot state, so a row's button follows a request sent or a new friend.
    val sentRequestIds = remember { java.util.Collections.newSetFromMap(androidx.compose.runtime.mutableStateMapOf<String, Boolean>()) }
    val contactIds = remember { java.util.Collections.newSetFromMap(androidx.compose.runtime.mutableStateMapOf<String, Boolean>()) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var refreshJob by remember { mutableStateOf<Job?>(null) }
    val activity = context as? Activity

    // Either fine or coarse permission counts as granted; checked once at first composition and
    // re-checked on each resume below.
    val hasLocationPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        )
    }
    val needGoToSettings = remember { mutableStateOf(false) }
    val permissionDenied = remember { mutableStateOf(false) }
    val permissionCallbackReceived = remember { mutableStateOf(false) }
    // Stays 0.0 until a location or the cache supplies coordinates; the filter dialog reloads with
    // whatever values are here.
    val userLat = remember { mutableStateOf(0.0) }
    val userLng = remember { mutableStateOf(0.0) }
    // Built again on each recomposition, but every instance holds the same remembered state
    // objects, so any of them writes to the same state.
    val onLocation = NearbyLocationCallback(scope, loading, userLat, userLng, filterGender, ageMin, ageMax, nearbyUsers, contactIds, sentRequestIds)

    val permissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        permissionCallbackReceived.value = true
        // Granting only coarse location still counts as granted.
        val granted = results.values.any { it }
        hasLocationPermission.value = granted
        permissionDenied.value = !granted
        if (granted) {
            needGoToSettings.value = false
            Toast.makeText(context, "定位权限已授予", Toast.LENGTH_SHORT).show()
            fetchLocationAndLoad(context, scope, onLocation)
        } else {
            // After a denial with no rationale to show, the system prompt will not appear again,
            // so only the settings page can grant permission.
            if (!shouldShowRationale(activity)) {
                needGoToSettings.value = true
                showGoLocationSettingsDialog(context)
            }
            // Cleared on denial because no load will follow to clear it.
            loading.value = false
        }
    }

    // Runs once per entry to the screen: with permission it uses the cache or fetches; without it
    // the permission flow starts.
    LaunchedEffect(Unit) {
        if (hasLocationPermission.value) {
            val cacheValid = NearbyCache.hasValidCache()
            if (cacheValid) {
                nearbyUsers.value = NearbyCache.users
                userLat.value = NearbyCache.lat
                userLng.value = NearbyCache.lng
                scope.launch {
                    // With cached data no location fetch happens, so region autofill is started
                    // here instead.
                    AutoFillRegionTask(context)(this)
                }
            } else {
                // Not a manual refresh, so loading (the full-screen spinner) is the flag raised.
                refreshNearbyData(context, scope, refreshing, loading, userLat, userLng, filterGender, ageMin, ageMax, nearbyUsers, contactIds, sentRequestIds)
            }
            // Runs in both cache branches so friend and sent-request states are current even when
            // the list came from cache.
            loadFriendIds(scope) { contactIds.clear(); contactIds.addAll(it) }
            loadOutgoingRequests(scope) { sentRequestIds.clear(); sentRequestIds.addAll(it) }
        } else {
            requestLocationPermission(context, scope, activity, hasLocationPermission, loading, userLat, userLng, filterGender, ageMin, ageMax,
                nearbyUsers, contactIds, sentRequestIds, permissionDenied, needGoToSettings, permissionLauncher, permissionCallbackReceived)
        }
    }

    androidx.compose.runtime.DisposableEffect(Unit) {
        // Cancels refreshJob when the screen leaves composition.
        onDispose { refreshJob?.cancel() }
    }

    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // Keyed on lifecycleOwner so the observer is moved to a new owner and removed from the old
    // one.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                val nowGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                // Only a change from not granted to granted reloads, e.g. returning from the
                // settings page; ordinary resumes with permission already held do nothing.
                if (nowGranted && !hasLocationPermission.value) {
                    hasLocationPermission.value = true
                    needGoToSettings.value = false
                    permissionDenied.value = false
                    loading.value = true
                    fetchLocationAndLoad(context, scope, onLocation)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        NearbyPeopleScreenBody(
            onBack, hasLocationPermission, context, scope, refreshing, loading, userLat, userLng, filterGender, ageMin, ageMax,
            nearbyUsers, contactIds, sentRequestIds, activity, permissionDenied, needGoToSettings, permissionLauncher,
            permissionCallbackReceived, showFilterSheet, sendResultMsg, sortedUsers, nearbyMemberOnly, showMemberDialog,
            targetUser, sendMessage, showSendDialog
        ).Content()
    }

    // Both conditions are needed because the dialog content works on targetUser; dismissing clears
    // both.
    if (showSendDialog.value && targetUser.value != null) {
        Dialog(onDismissRequest = { showSendDialog.value = false; targetUser.value = null }) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                shadowElevation = 12.dp
            ) {
                NearbyPeopleScreenContent(targetUser, sendMessage, showSendDialog, isSubmittingRequests, scope, contactIds, sentRequestIds, sendResultMsg, showMemberDialog)()
            }
        }
    }
    if (showFilterSheet.value) {
        // Remembered inside the if block, so these are dropped when the sheet closes and reseeded
        // from the committed ages each time it opens.
        var tempAgeMin by remember { mutableStateOf(ageMin.value) }
        var tempAgeMax by remember { mutableStateOf(ageMax.value) }
        Dialog(onDismissRequest = { showFilterSheet.value = false }) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                shadowElevation = 12.dp
            ) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("筛选条件", fontSize = 16.sp)
                    Text("性别", fontSize = 14.sp)
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Gender writes straight to filterGender and survives dismissing the
                        // sheet, while ages are only committed by the confirm button.
                        NearbyFilterChip(text = "全部", selected = filterGender.value == "全部") { filterGender.value = "全部" }
                        Spacer(Modifier.width(8.dp)); NearbyFilterChip(text = "男", selected = filterGender.value == "男") { filterGender.value = "男" }
                        Spacer(Modifier.width(8.dp)); NearbyFilterChip(text = "女", selected = filterGender.value == "女") { filterGender.value = "女" }
                    }
                    Text("年龄范围", fontSize = 14.sp)
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(value = tempAgeMin, onValueChange = { tempAgeMin = it }, modifier = Modifier.weight(1f), label = { Text("最小年龄") }, singleLine = true, shape = RoundedCornerShape(12.dp))
                        Text("~", modifier = Modifier.padding(horizontal = 8.dp))
                        OutlinedTextField(value = tempAgeMax, onValueChange = { tempAgeMax = it }, modifier = Modifier.weight(1f), label = { Text("最大年龄") }, singleLine = true, shape = RoundedCornerShape(12.dp))
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Reset clears gender at once but only the temporary ages; nothing reloads
                        // until confirm.
                        TextButton(onClick = { filterGender.value = "全部"; tempAgeMin = ""; tempAgeMax = "" }) { Text("重置", fontSize = 14.sp) }
                        Button(
                            onClick = {
                                ageMin.value = tempAgeMin
                                ageMax.value = tempAgeMax
                                showFilterSheet.value = false
                                loading.value = true
                                loadNearby(scope, filterGender.value, ageMin.value, ageMax.value, userLat.value, userLng.value) { nearbyUsers.value = it; loading.value = false }
                            },
                            shape = RoundedCornerShape(20.dp)
                        ) { Text("确定", fontSize = 14.sp) }
                    }
                }
            }
        }
    }
    if (showMemberDialog.value) {
        // Confirm closes the dialog before handing over to onOpenMember.
        MemberRequiredDialog(message = "开通会员后才能添加附近的人", onDismiss = { showMemberDialog.value = false }, onConfirm = { showMemberDialog.value = false; onOpenMember() })
    }
}

@Composable
fun NearbyFilterChip(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The whole chip surface is the click target; selection only changes colours.
    Surface(modifier = modifier.clickable { onClick() }, shape = RoundedCornerShape(16.dp), color = if (selected) Color(0xFF07C160) else Color(0xFFF0F0F0)) {
        Text(text = text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = if (selected) Color.White else Color(0xFF666666), fontSize = 13.sp)
    }
}

/**
 * A null activity gives false, which callers read as no rationale available.
 */
private fun shouldShowRationale(activity: Activity?): Boolean {
    if (activity == null) return false
    return activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
        activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
}

/**
 * Tries the app's own details page first, then the system location settings, and shows a toast
 * when neither can be opened.
 */
internal fun goToLocationSettings(context: Context) {
    try {
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = android.net.Uri.fromParts("package", context.packageName, null)
            // NEW_TASK lets the intent start from a context that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        try {
            val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e2: Exception) {
            Toast.makeText(context, "无法打开设置，请手动前往设置开启定位权限", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Explains the denial and offers the settings page; unlike the request dialog it can be dismissed
 * without choosing a button.
 */
internal fun showGoLocationSettingsDialog(context: Context) {
    AlertDialog.Builder(context)
        .setTitle("定位权限未开启")
        .setMessage("附近的人需要获取您的位置信息，您已拒绝定位权限。可前往系统设置开启「定位」权限后返回本页面重试。")
        .setPositiveButton("去设置") { _, _ -> goToLocationSettings(context) }
        .setNegativeButton("暂不开启", null)
        .show()
}

