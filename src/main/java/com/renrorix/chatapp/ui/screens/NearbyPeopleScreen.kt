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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

private fun formatCacheTime(timestamp: Long): String {
    // 0 means there is no cache time yet, so nothing is shown.
    if (timestamp == 0L) return ""
    val diff = System.currentTimeMillis() - timestamp
    return when {
        diff < 60_000 -> "刚刚"
        // Integer division truncates, so 150_000 ms gives "2分钟前" and 3_599_999 ms gives "59分钟前".
        diff < 3_600_000 -> "${diff / 60_000}分钟前"
        diff < 86_400_000 -> "${diff / 3_600_000}小时前"
        else -> "${diff / 86_400_000}天前"
    }
}

private suspend fun autoFillRegionIfEmpty(context: Context, lat: Double, lng: Double) {
    // A fallback location gives no real place to geocode, so the region is left untouched.
    if (LocationUtils.isFallbackLocation(lat, lng)) return
    val profileResult = UserRepository.getProfile()
    val region = when (profileResult) {
        is Result.Success -> profileResult.data.region
        is Result.Error -> null
    }
    // A failed profile fetch falls back to the locally held region. The region is filled only when
    // both the server value and the local value are blank.
    if ((region ?: currentUser.value.region).isNotBlank()) return
    val address = LocationUtils.getAddressFromLocation(context, lat, lng)
    if (address.isBlank()) return
    val updateResult = UserRepository.updateProfile(region = address)
    if (updateResult is Result.Success) {
        (currentUser as MutableState<User>).value = updateResult.data
        Toast.makeText(context, "已自动填充地区：$address", Toast.LENGTH_SHORT).show()
    } else if (updateResult is Result.Error) {
        Log.e("NearbyPeople", "地区自动填充失败: ${updateResult.message}")
    }
}

private fun fetchLocationAndLoad(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    onResult: (lat: Double, lng: Double) -> Unit
) {
    scope.launch {
        val (lat, lng) = LocationUtils.fetchLocation(context)
        // Launched as a separate coroutine so the profile lookup and geocoding never delay
        // onResult, which runs as soon as a location is known.
        scope.launch { autoFillRegionIfEmpty(context, lat, lng) }
        onResult(lat, lng)
    }
}

private fun loadNearby(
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

private fun loadOutgoingRequests(
    scope: kotlinx.coroutines.CoroutineScope,
    onResult: (Set<String>) -> Unit
) {
    scope.launch {
        val result = UserRepository.listOutgoingFriendRequests()
        if (result is Result.Success) {
            val now = System.currentTimeMillis()
            // 24 * 60 * 60 * 1000 = 86_400_000 ms.
            val dayMs = 24 * 60 * 60 * 1000L
            // Only pending requests from the last 24 hours count as sent
            onResult(result.data.filter { it.status == "pending" }.filter { req ->
                val createdAt = parseCreatedAt(req.created_at, now)
                createdAt > now - dayMs
            }.map { it.target_id }.toSet())
        } else {
            onResult(emptySet())
        }
    }
}

private fun parseCreatedAt(createdAt: String, fallback: Long): Long {
    return try {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("GMT+08:00")
        // Anything from "+" or "Z" on is cut off, and the remaining wall time is always read in
        // GMT+08:00. DateFormat.parse(String) ignores trailing text after the seconds, so
        // fractional seconds are dropped. A null result or an exception yields `fallback`.
        format.parse(createdAt.substringBefore("+").substringBefore("Z"))?.time ?: fallback
    } catch (_: Exception) {
        fallback
    }
}

@Composable
fun NearbyPeopleScreen(
    onBack: () -> Unit,
    onSendGreeting: (String, String) -> Unit = { _, _ -> },
    onOpenMember: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = androidx.compose.ui.platform.LocalContext.current

    var showSendDialog by remember { mutableStateOf(false) }
    var targetUser by remember { mutableStateOf<NearbyUserDTO?>(null) }
    var sendMessage by remember { mutableStateOf("你好，我是${currentUser.value.name}") }
    var filterGender by remember { mutableStateOf("全部") }
    var ageMin by remember { mutableStateOf("") }
    var ageMax by remember { mutableStateOf("") }
    var showFilterSheet by remember { androidx.compose.runtime.mutableStateOf(false) }
    var nearbyMemberOnly by remember { mutableStateOf(false) }
    var showMemberDialog by remember { androidx.compose.runtime.mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val configResult = UserRepository.getWebsiteConfig()
        // A failed config load leaves nearbyMemberOnly false, so adding friends stays ungated.
        if (configResult !is Result.Success) return@LaunchedEffect
        val config = configResult.data as? WebsiteConfig
        nearbyMemberOnly = config?.nearbyMemberOnly ?: false
        if (!nearbyMemberOnly) return@LaunchedEffect
        // The profile is refreshed only when the gate is on, so the membership flags read by
        // attemptAddFriend are current.
        val profileResult = UserRepository.getProfile()
        if (profileResult is Result.Success) {
            (currentUser as MutableState<User>).value = profileResult.data
        }
    }

    fun attemptAddFriend(user: NearbyUserDTO) {
        val me = currentUser.value
        val isMember = me.isMember || me.inviteRewardMember
        // Blocks only when the gate is on and the user is neither a member, nor an invite-reward
        // member, nor nearby-approved.
        if (nearbyMemberOnly && !isMember && !me.nearbyApproved) {
            showMemberDialog = true
            return
        }
        targetUser = user
        // The greeting is rebuilt on each attempt because the name may have changed since the
        // screen was first composed.
        sendMessage = "你好，我是${currentUser.value.name}"
        showSendDialog = true
    }

    // Starts from the cached list so cached users appear before any network load finishes.
    var nearbyUsers by remember { mutableStateOf<List<NearbyUserDTO>>(NearbyCache.users) }
    // Users within 100 km come first, the rest follow ordered by distance
    val sortedUsers by remember {
        derivedStateOf {
            val withDistance = nearbyUsers.map { user ->
                var km = user.distance.replace("km", "").replace("m", "").toDoubleOrNull() ?: 99999.0
                if (!user.distance.endsWith("km")) km /= 1000.0
                Triple(user, km, user.isVirtualUser)
            }
            val within = withDistance.filter { it.second <= 100.0 }
            val beyond = withDistance.filter { it.second > 100.0 }
            (within.sortedWith(compareByDescending<Triple<NearbyUserDTO, Double, Boolean>> { it.third }.thenBy { it.second }) +
                beyond.sortedBy { it.second }).map { it.first }
        }
    }
    var loading by remember { mutableStateOf(false) }
    var refreshing by remember { androidx.compose.runtime.mutableStateOf(false) }
    var isSubmittingRequests by remember { mutableStateOf(false) }
    var sendResultMsg by remember { mutableStateOf("") }
    // These are plain sets, not snapshot state, so mutating them does not recompose by itself.
    // Rows pick up changes when other state, such as loading or nearbyUsers, triggers a
    // recomposition.
    val sentRequestIds = remember { mutableSetOf<String>() }
    val contactIds = remember { mutableSetOf<String>() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var refreshJob by remember { mutableStateOf<Job?>(null) }
    // This is null when the composition's context is not an Activity. In that case
    // shouldShowRationale always returns false.
    val activity = context as? Activity

    var hasLocationPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        )
    }
    var needGoToSettings by remember { androidx.compose.runtime.mutableStateOf(false) }
    var permissionDenied by remember { androidx.compose.runtime.mutableStateOf(false) }
    var permissionCallbackReceived by remember { mutableStateOf(false) }
    var userLat by remember { mutableStateOf(0.0) }
    var userLng by remember { mutableStateOf(0.0) }

    val permissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        permissionCallbackReceived = true
        // Either fine or coarse location is enough, so the result counts as granted if any entry
        // in the map is true.
        val granted = results.values.any { it }
        hasLocationPermission = granted
        permissionDenied = !granted
        if (granted) {
            needGoToSettings = false
            Toast.makeText(context, "定位权限已授予", Toast.LENGTH_SHORT).show()
            fetchLocationAndLoad(context, scope) { lat, lng ->
                userLat = lat; userLng = lng
                loadNearby(scope, filterGender, ageMin, ageMax, lat, lng) { nearbyUsers = it; loading = false }
                loadFriendIds(scope) { contactIds.clear(); contactIds.addAll(it) }
                loadOutgoingRequests(scope) { sentRequestIds.clear(); sentRequestIds.addAll(it) }
            }
        } else {
            // A denial with no rationale to show is treated as "don't ask again", and the user is
            // sent to settings because the system dialog will not appear again.
            if (!shouldShowRationale(activity)) {
                needGoToSettings = true
                showGoSettingsDialog(context)
            }
            loading = false
        }
    }

    fun requestLocationPermission() {
        if (hasLocationPermission) {
            loading = true
            fetchLocationAndLoad(context, scope) { lat, lng ->
                userLat = lat; userLng = lng
                loadNearby(scope, filterGender, ageMin, ageMax, lat, lng) { nearbyUsers = it; loading = false }
                loadFriendIds(scope) { contactIds.clear(); contactIds.addAll(it) }
                loadOutgoingRequests(scope) { sentRequestIds.clear(); sentRequestIds.addAll(it) }
            }
            return
        }
        // With no Activity, shouldShowRationale is false but this branch is skipped, so the
        // explanation dialog and launcher are used instead.
        if (activity != null && !shouldShowRationale(activity) && permissionDenied) {
            needGoToSettings = true
            showGoSettingsDialog(context)
            return
        }
        AlertDialog.Builder(context)
            .setTitle("定位权限说明")
            .setMessage("需要获取您的位置信息，用于\"附近的人\"功能推荐附近用户并显示距离。您可以随时在系统设置中关闭此权限。")
            .setPositiveButton("授权") { _, _ ->
                permissionCallbackReceived = false
                try {
                    permissionLauncher.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ))
                    scope.launch {
                        // Gives the permission callback 1000 ms to arrive. If the callback comes
                        // later, it still overwrites hasLocationPermission and permissionDenied.
                        delay(1000)
                        // No permission callback arrived: fall back to the system settings page
                        if (!permissionCallbackReceived && !hasLocationPermission) {
                            permissionDenied = true
                            needGoToSettings = true
                            loading = false
                            showGoSettingsDialog(context)
                        }
                    }
                } catch (e: Exception) {
                    needGoToSettings = true
                    showGoSettingsDialog(context)
                }
            }
            .setNegativeButton("取消", null)
            .setCancelable(false)
            .show()
    }

    fun refreshNearbyData(refreshOnly: Boolean = false) {
        if (refreshOnly) refreshing = true else loading = true
        fetchLocationAndLoad(context, scope) { lat, lng ->
            userLat = lat; userLng = lng
            // This is the only load path that writes NearbyCache. With refreshOnly set, the list
            // stays visible and only the refreshing flag toggles; otherwise the full-screen
            // spinner replaces it.
            loadNearby(scope, filterGender, ageMin, ageMax, lat, lng) { users -> nearbyUsers = users; NearbyCache.update(users, lat, lng); if (refreshOnly) refreshing = false else loading = false }
            loadFriendIds(scope) { contactIds.clear(); contactIds.addAll(it) }
            loadOutgoingRequests(scope) { sentRequestIds.clear(); sentRequestIds.addAll(it) }
        }
    }

    LaunchedEffect(Unit) {
        if (hasLocationPermission) {
            // A valid cache skips the location fetch and the spinner, but contacts and outgoing
            // requests are still reloaded so row states are fresh.
            val cacheValid = NearbyCache.hasValidCache()
            if (cacheValid) {
                nearbyUsers = NearbyCache.users
                userLat = NearbyCache.lat
                userLng = NearbyCache.lng
                scope.launch {
                    autoFillRegionIfEmpty(context, NearbyCache.lat, NearbyCache.lng)
                }
            } else {
                refreshNearbyData(refreshOnly = false)
            }
            loadFriendIds(scope) { contactIds.clear(); contactIds.addAll(it) }
            loadOutgoingRequests(scope) { sentRequestIds.clear(); sentRequestIds.addAll(it) }
        } else {
            requestLocationPermission()
        }
    }

    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose { refreshJob?.cancel() }
    }

    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                val nowGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                // Catches a permission granted in system settings while away from the screen. It
                // acts only on the transition from not-granted to granted, so a normal resume does
                // not trigger a reload.
                if (nowGranted && !hasLocationPermission) {
                    hasLocationPermission = true
                    needGoToSettings = false
                    permissionDenied = false
                    loading = true
                    fetchLocationAndLoad(context, scope) { lat, lng ->
                        userLat = lat; userLng = lng
                        loadNearby(scope, filterGender, ageMin, ageMax, lat, lng) { nearbyUsers = it; loading = false }
                        loadFriendIds(scope) { contactIds.clear(); contactIds.addAll(it) }
                        loadOutgoingRequests(scope) { sentRequestIds.clear(); sentRequestIds.addAll(it) }
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack) { Text("返回") }
                Text("附近的人", modifier = Modifier.weight(1f), fontSize = 17.sp)
                // Does nothing without permission, and the button is disabled while a refresh is
                // in flight to avoid overlapping loads.
                TextButton(onClick = { if (hasLocationPermission) refreshNearbyData(refreshOnly = true) }, enabled = !refreshing) { Text("刷新") }
                TextButton(onClick = { showFilterSheet = true }) { Text("筛选") }
            }
            when {
                !hasLocationPermission -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(if (permissionDenied) "定位权限未开启" else "需要定位权限才能查看附近的人", fontSize = 14.sp, color = Color(0xFF666666))
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = { if (needGoToSettings) goToAppSettings(context) else requestLocationPermission() }, shape = RoundedCornerShape(20.dp)) {
                            Text(if (needGoToSettings) "去设置" else "授权", fontSize = 14.sp)
                        }
                    }
                }
                loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(sortedUsers) { user ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(user.name, fontSize = 15.sp)
                                Text(user.distance, fontSize = 12.sp, color = Color(0xFF999999))
                            }
                            when {
                                // Being a contact takes precedence over a pending request.
                                user.id in contactIds -> Text("已是好友", fontSize = 13.sp, color = Color(0xFF999999))
                                user.id in sentRequestIds -> Text("已发送", fontSize = 13.sp, color = Color(0xFF999999))
                                else -> NearbyFilterChip(text = "添加", selected = true) { attemptAddFriend(user) }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showSendDialog && targetUser != null) {
        Dialog(onDismissRequest = { showSendDialog = false; targetUser = null }) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                shadowElevation = 12.dp
            ) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A non-empty sendResultMsg switches the dialog from the input form to the
                    // result view. The confirm button clears it again.
                    if (sendResultMsg.isEmpty()) {
                        Text("发送好友请求", fontSize = 16.sp)
                        OutlinedTextField(value = sendMessage, onValueChange = { sendMessage = it }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            TextButton(onClick = { showSendDialog = false; targetUser = null }) { Text("取消") }
                            Button(
                                onClick = {
                                    targetUser?.let { user ->
                                        isSubmittingRequests = true
                                        scope.launch {
                                            when (val result = UserRepository.sendFriendRequest(user.id, sendMessage, "nearby")) {
                                                is Result.Success -> {
                                                    // Marks the row as "已发送" at once, without waiting
                                                    // for the next outgoing-request reload.
                                                    sentRequestIds.add(user.id)
                                                    sendResultMsg = "好友请求已发出！\n对方同意后即可成为好友。"
                                                }
                                                is Result.Error -> {
                                                    sendResultMsg = "发送失败：${result.message}"
                                                }
                                            }
                                            isSubmittingRequests = false
                                        }
                                    }
                                },
                                enabled = !isSubmittingRequests,
                                shape = RoundedCornerShape(20.dp)
                            ) {
                                if (isSubmittingRequests) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                                else Text("发送请求", fontSize = 14.sp)
                            }
                        }
                    } else {
                        Text(sendResultMsg)
                        Button(onClick = { showSendDialog = false; targetUser = null; sendResultMsg = "" }, modifier = Modifier.align(Alignment.End), shape = RoundedCornerShape(20.dp)) { Text("确定") }
                    }
                }
            }
        }
    }
    if (showFilterSheet) {
        // These are remembered inside the if block, so they leave composition when the sheet
        // closes and are reseeded from the applied ages on the next open. Gender, by contrast, is
        // written directly and kept even if the sheet is dismissed.
        var tempAgeMin by remember { mutableStateOf(ageMin) }
        var tempAgeMax by remember { mutableStateOf(ageMax) }
        Dialog(onDismissRequest = { showFilterSheet = false }) {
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
                        NearbyFilterChip(text = "全部", selected = filterGender == "全部") { filterGender = "全部" }
                        Spacer(Modifier.width(8.dp)); NearbyFilterChip(text = "男", selected = filterGender == "男") { filterGender = "男" }
                        Spacer(Modifier.width(8.dp)); NearbyFilterChip(text = "女", selected = filterGender == "女") { filterGender = "女" }
                    }
                    Text("年龄范围", fontSize = 14.sp)
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(value = tempAgeMin, onValueChange = { tempAgeMin = it }, modifier = Modifier.weight(1f), label = { Text("最小年龄") }, singleLine = true, shape = RoundedCornerShape(12.dp))
                        Text("~", modifier = Modifier.padding(horizontal = 8.dp))
                        OutlinedTextField(value = tempAgeMax, onValueChange = { tempAgeMax = it }, modifier = Modifier.weight(1f), label = { Text("最大年龄") }, singleLine = true, shape = RoundedCornerShape(12.dp))
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Clears only the draft ages, but resets gender immediately. Nothing
                        // reloads until "确定" is pressed.
                        TextButton(onClick = { filterGender = "全部"; tempAgeMin = ""; tempAgeMax = "" }) { Text("重置", fontSize = 14.sp) }
                        Button(
                            onClick = {
                                ageMin = tempAgeMin
                                ageMax = tempAgeMax
                                showFilterSheet = false
                                loading = true
                                loadNearby(scope, filterGender, ageMin, ageMax, userLat, userLng) { nearbyUsers = it; loading = false }
                            },
                            shape = RoundedCornerShape(20.dp)
                        ) { Text("确定", fontSize = 14.sp) }
                    }
                }
            }
        }
    }
    if (showMemberDialog) {
        MemberRequiredDialog(message = "开通会员后才能添加附近的人", onDismiss = { showMemberDialog = false }, onConfirm = { showMemberDialog = false; onOpenMember() })
    }
}

@Composable
fun NearbyFilterChip(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(modifier = modifier.clickable { onClick() }, shape = RoundedCornerShape(16.dp), color = if (selected) Color(0xFF07C160) else Color(0xFFF0F0F0)) {
        Text(text = text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = if (selected) Color.White else Color(0xFF666666), fontSize = 13.sp)
    }
}

private fun shouldShowRationale(activity: Activity?): Boolean {
    // Without an Activity there is nothing to ask, so this is reported as "no rationale".
    if (activity == null) return false
    return activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
        activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
}

private fun goToAppSettings(context: Context) {
    try {
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = android.net.Uri.fromParts("package", context.packageName, null)
            // NEW_TASK is needed because the context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        // If the app-details screen cannot be opened, this falls back to the system location
        // settings, and then to a toast if that also fails.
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

private fun showGoSettingsDialog(context: Context) {
    AlertDialog.Builder(context)
        .setTitle("定位权限未开启")
        .setMessage("附近的人需要获取您的位置信息，您已拒绝定位权限。可前往系统设置开启「定位」权限后返回本页面重试。")
        .setPositiveButton("去设置") { _, _ -> goToAppSettings(context) }
        .setNegativeButton("暂不开启", null)
        .show()
}
