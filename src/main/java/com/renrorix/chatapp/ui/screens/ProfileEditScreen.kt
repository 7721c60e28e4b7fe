/*
 * Shows the profile editing page: the avatar row picks an image and uploads it, and the region can
 * be filled from the device location. The page reads and writes the global currentUser state
 * directly, so a profile fetched on entry, a new avatar or a located region shows up at once,
 * including in other screens that read it. Location work is split in two:
 * requestLocationPermission either locates at once or asks the system, and the permission launcher
 * callback either locates after a grant or raises the denial dialog. Both the avatar and region
 * paths end in UserRepository.updateProfile and replace currentUser with the user it returns.
 */
package com.renrorix.chatapp.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.currentUser
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.ui.components.NetworkAvatar
import com.renrorix.chatapp.utils.LocationUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 个人资料编辑页：头像（选图上传）与各资料行，地区通过定位填写 */
@Composable
fun ProfileEditScreen(
    onBack: () -> Unit,
    onFieldClick: (String) -> Unit
) {
    val context = LocalContext.current
    // Recomputed only when the context changes. It is null when no Activity wraps the context, and
    // then the field rows below are not shown.
    val activity = remember(context) { context.findActivity() }
    val scope = rememberCoroutineScope()
    // userState 与全局 currentUser 是同一个状态，编辑页返回后这里直接显示新值
    val userState: MutableState<User> = currentUser
    val isLocating = remember { mutableStateOf(false) }
    // Seeded from the system check on first composition. The launcher callback or
    // requestLocationPermission sets it to true once a grant is seen, and nothing here sets it
    // back to false.
    val hasLocationPermission = remember { mutableStateOf(hasLocationPermission(context)) }
    val permissionDenied = remember { mutableStateOf(false) }
    val needGoToSettings = remember { mutableStateOf(false) }
    // Cleared just before each permission request and set to true in the callback, so it marks
    // whether the system has answered the latest request.
    val permissionCallbackReceived = remember { mutableStateOf(false) }
    // Guards avatar uploads. While it is true the avatar row is not clickable and a picked image
    // is ignored, so only one upload runs at a time.
    val avatarUploading = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition and refreshes currentUser from the server. On
    // an error the value already held is kept and nothing is shown.
    LaunchedEffect(Unit) {
        when (val r = UserRepository.getProfile()) {
            is Result.Success -> currentUser.value = r.data
            is Result.Error -> {}
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        permissionCallbackReceived.value = true
        // Either permission counts. Granting only approximate location gives FINE=false and
        // COARSE=true, which still passes and starts locating.
        if (grants.values.any { it }) {
            hasLocationPermission.value = true
            permissionDenied.value = false
            scope.launch { locateAndUpdateRegion(context, userState, isLocating) }
        } else {
            // Setting this opens the AlertDialog below. Only the fine-location rationale is
            // checked, and with no Activity needGoToSettings becomes false, so the dialog offers a
            // manual choice instead of settings.
            permissionDenied.value = true
            // 系统不再弹出权限框时只能去设置页开启
            needGoToSettings.value = activity != null &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // GetContent gives null when the user backs out of the picker. That case, and any pick made
    // while an upload is running, is dropped.
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null && !avatarUploading.value) {
            avatarUploading.value = true
            scope.launch {
                uploadAvatarAndSave(context, uri, userState)
                // Runs after uploadAvatarAndSave returns, whether it succeeded or took one of its
                // early returns, and re-enables the avatar row.
                avatarUploading.value = false
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                    Text(text = "个人资料", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // Tapping opens the system picker filtered to image MIME types, and the result
                // arrives in avatarLauncher above.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !avatarUploading.value) { avatarLauncher.launch("image/*") }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("头像", fontSize = 16.sp, modifier = Modifier.weight(1f))
                    Box(contentAlignment = Alignment.Center) {
                        NetworkAvatar(avatarUrl = userState.value.avatar, name = userState.value.name, size = 56)
                        // The spinner is drawn on top of the avatar in the centred Box while an
                        // upload runs.
                        if (avatarUploading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF07C160))
                        }
                    }
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = "箭头",
                        tint = Color(0xFF999999)
                    )
                }
                Column(verticalArrangement = Arrangement.Top) {
                    // ProfileEditColumnContent takes a non-null Activity, so these rows are left
                    // out when findActivity returned null. The returned content is invoked with
                    // this ColumnScope.
                    if (activity != null) {
                        ProfileEditColumnContent(
                            onFieldClick, userState, isLocating, context, activity, hasLocationPermission, scope,
                            permissionDenied, needGoToSettings, permissionLauncher, permissionCallbackReceived
                        )(this)
                    }
                }
            }
        }
    }

    // 定位权限被拒：可以去系统设置开启，或手动选择地区
    if (permissionDenied.value) {
        // The button roles swap with needGoToSettings. When the system will no longer prompt,
        // confirm opens the app's settings page and dismiss picks a region by hand; otherwise
        // confirm picks by hand and dismiss just closes. Every path clears permissionDenied first,
        // which hides the dialog.
        AlertDialog(
            onDismissRequest = { permissionDenied.value = false },
            title = { Text("需要定位权限") },
            text = { Text(if (needGoToSettings.value) "定位权限已被关闭，请在系统设置中开启，或手动选择地区" else "获取地区需要定位权限，也可以手动选择地区") },
            confirmButton = {
                TextButton(onClick = {
                    permissionDenied.value = false
                    if (needGoToSettings.value) {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not
                        // an Activity. Any failure to start the settings page is swallowed, and
                        // the dialog simply closes.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try { context.startActivity(intent) } catch (_: Exception) {}
                    } else {
                        // Passes "region" to onFieldClick so the caller can open manual region
                        // selection.
                        onFieldClick("region")
                    }
                }) { Text(if (needGoToSettings.value) "去设置" else "手动选择") }
            },
            dismissButton = {
                TextButton(onClick = {
                    permissionDenied.value = false
                    if (needGoToSettings.value) onFieldClick("region")
                }) { Text(if (needGoToSettings.value) "手动选择" else "取消") }
            }
        )
    }
}

/** 资料行：标签、当前值、右箭头 */
@Composable
internal fun ProfileEditRow(label: String, value: String, onClick: () -> Unit) {
    // The whole row is the click target. Padding comes after clickable, so the tap area and ripple
    // include the padded space.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, fontSize = 16.sp)
        // Takes the leftover width between the label and the arrow, right-aligned and cut to one
        // line with an ellipsis, so a long value never pushes the arrow off the row.
        Text(
            text = value,
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            color = Color(0xFF999999),
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = androidx.compose.ui.text.style.TextAlign.End
        )
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_right),
            contentDescription = "箭头",
            tint = Color(0xFF999999)
        )
    }
}

/**
 * 点击地区：已有定位权限时直接定位并写入地区，否则弹出系统权限框（结果在 launcher 回调里处理）
 */
internal fun requestLocationPermission(
    context: Context,
    activity: Activity,
    hasLocationPermission: MutableState<Boolean>,
    scope: CoroutineScope,
    isLocating: MutableState<Boolean>,
    permissionDenied: MutableState<Boolean>,
    needGoToSettings: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    callbackReceived: MutableState<Boolean>
) {
    // The cached state is checked first, and the system is asked only when it is false, so a
    // permission granted in system settings since the screen opened is picked up here. Locating
    // writes to currentUser, the same state the screen shows.
    if (hasLocationPermission.value || hasLocationPermission(context)) {
        hasLocationPermission.value = true
        scope.launch { locateAndUpdateRegion(context, currentUser, isLocating) }
        return
    }
    // Resets the dialog flags and the callback marker before asking, so values left from an
    // earlier denial don't linger while the system prompt is up.
    permissionDenied.value = false
    needGoToSettings.value = false
    callbackReceived.value = false
    // Fine and coarse are requested together, and the user's answer arrives in the
    // permissionLauncher callback in ProfileEditScreen.
    launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
}

/**
 * True when either fine or coarse location is already granted.
 */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Walks down the ContextWrapper chain via baseContext until it reaches an Activity. The Activity
 * check comes first because an Activity is itself a ContextWrapper, and a chain ending in a plain
 * Context gives null.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** 定位 → 逆地理编码 → updateProfile(region)；定位失败时不改地区 */
private suspend fun locateAndUpdateRegion(context: Context, userState: MutableState<User>, isLocating: MutableState<Boolean>) {
    // Drops a second call while one is running, so repeated taps on the region row don't start
    // parallel lookups.
    if (isLocating.value) return
    isLocating.value = true
    // The finally block also runs on the early returns below and on exceptions, so isLocating is
    // cleared whether the fix fails, no address is found or the update errors.
    try {
        val (lat, lng) = LocationUtils.fetchLocation(context)
        // A fallback coordinate from LocationUtils means no real fix was obtained, and the region
        // is left unchanged.
        if (LocationUtils.isFallbackLocation(lat, lng)) {
            Toast.makeText(context, "定位失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }
        val address = LocationUtils.getAddressFromLocation(context, lat, lng)
        // A blank reverse-geocoded address is not sent to the server.
        if (address.isBlank()) {
            Toast.makeText(context, "无法获取地区信息", Toast.LENGTH_SHORT).show()
            return
        }
        when (val r = UserRepository.updateProfile(region = address)) {
            is Result.Success -> {
                // Replaces the whole user with the server's copy, not only the region.
                userState.value = r.data
                Toast.makeText(context, "地区已更新：$address", Toast.LENGTH_SHORT).show()
            }
            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
    } finally {
        isLocating.value = false
    }
}

/** 选图 → 上传头像 → updateProfile(avatar) */
private suspend fun uploadAvatarAndSave(context: Context, uri: Uri, userState: MutableState<User>) {
    // Copying the picked content into a .jpg file runs on the IO dispatcher. Null means the file
    // could not be read, and nothing is uploaded.
    val file = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { uriToFile(context, uri, ".jpg") }
    if (file == null) {
        Toast.makeText(context, "读取图片失败", Toast.LENGTH_SHORT).show()
        return
    }
    // Two requests run in order. The upload returns the image URL, and only that URL is then saved
    // to the profile; an upload error stops before the profile is touched.
    val url = when (val up = UserRepository.uploadAvatar(file)) {
        is Result.Success -> up.data
        is Result.Error -> {
            Toast.makeText(context, "头像上传失败: ${up.message}", Toast.LENGTH_SHORT).show()
            return
        }
    }
    when (val r = UserRepository.updateProfile(avatar = url)) {
        is Result.Success -> {
            userState.value = r.data
            // Also stores the avatar from the returned user in SessionManager, so the session copy
            // matches the profile.
            SessionManager.setAvatar(r.data.avatar)
            Toast.makeText(context, "头像已更新", Toast.LENGTH_SHORT).show()
        }
        is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
    }
}
