/*
 * Renders the user's own profile tab: a header with avatar, name, zero-padded ID and signature,
 * then a scrolling list of cards whose clicks go to callbacks from the caller, plus a
 * contacts-matching card. Each change of refreshKey shows the session-cached user at once, reloads
 * the profile under a timeout, and reads the website config to decide whether the contacts card
 * appears. Tapping that card checks a member-only setting. It then either queries at once or steps
 * through an explanation dialog, the permission launcher, a resume observer and a settings dialog.
 * checkRegisteredContacts reads numbers on the IO dispatcher, sends them to UserRepository and
 * fills the state that ContactResultDialog shows, while one shared MutableState drives the loading
 * overlay.
 */
package com.renrorix.chatapp.ui.screens

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.rememberAsyncImagePainter
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.SettingItem
import com.renrorix.chatapp.data.currentUser
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.WebsiteConfig
import com.renrorix.chatapp.network.dto.CheckContactsResult
import com.renrorix.chatapp.ui.components.MemberRequiredDialog
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * 个人页面
 */
@Composable
fun ProfileScreen(
    refreshKey: Int = 0,
    onSettingsClick: () -> Unit,
    onNearbyPeopleClick: () -> Unit = {},
    onMembershipClick: () -> Unit,
    onInviteClick: () -> Unit,
    onCustomerServiceClick: () -> Unit = {},
    onEditProfileClick: () -> Unit = {},
    serviceChatUnreadCount: Int = 0,
    onServiceChatUnreadCountChange: (Int) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // This scope is tied to the composition and is shared by the card tap, the permission
    // callback, the resume observer and the 5-second recheck. Coroutines launched in it, including
    // the contacts query inside checkRegisteredContacts, are cancelled when ProfileScreen leaves
    // the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // This is true only while no usable cached user exists and the network load is still running.
    // It swaps the avatar and text for spinners and skeleton bars.
    var isProfileLoading by remember { mutableStateOf(false) }

    // 通讯录查询卡片是否显示（由网站配置决定）
    var contactCheckVisible by remember { mutableStateOf(true) }

    // Keyed on refreshKey, so the whole load sequence reruns each time the caller changes the key,
    // for example 0 to 1 after editing the profile, and not on every recomposition.
    LaunchedEffect(refreshKey) {
        android.util.Log.d("ProfileScreen", "Loading profile, refreshKey=$refreshKey")

        // 先展示缓存（若有）
        val cachedUser = SessionManager.cachedUser
        // A cached user counts only with a non-empty id. With one, the header shows it at once and
        // the network result later overwrites currentUser. Without one, the skeleton shows until
        // the load ends.
        if (cachedUser != null && cachedUser.id.isNotEmpty()) {
            currentUser.value = cachedUser
            android.util.Log.d("ProfileScreen", "Loaded cached user: ${cachedUser.name}")
        } else {
            isProfileLoading = true
        }

        try {
            // The profile load gets at most 15,000 ms. withTimeout throws
            // TimeoutCancellationException, which is caught first so a timeout is logged as a
            // warning, while any other failure is logged as an error. In both cases currentUser
            // keeps whatever the cache step put there.
            withTimeout(15_000) { loadProfileData() }
        } catch (e: TimeoutCancellationException) {
            android.util.Log.w("ProfileScreen", "Fetch profile timeout")
        } catch (e: Exception) {
            android.util.Log.e("ProfileScreen", "Fetch profile exception: ${e.message}")
        } finally {
            // Clearing the flag in finally stops the skeleton on success, timeout and failure
            // alike. The website config request that follows runs only after the profile attempt
            // has ended. If it fails, contactCheckVisible keeps its previous value, which starts
            // at true.
            isProfileLoading = false
        }

        // 拉取网站配置，决定通讯录查询卡片是否显示
        when (val configResult = UserRepository.getWebsiteConfig()) {
            is Result.Success -> {
                (configResult.data as? WebsiteConfig)?.let { config ->
                    contactCheckVisible = config.contactCheckVisible
                }
            }
            is Result.Error -> {}
        }
    }

    // 权限管理状态
    // Starts from the current grant, so the resume that a new observer is sent at once does not
    // count as a grant made in system settings.
    var hasContactPermission by remember {
        // The grant is read once, when the state is first created. Later it is updated by the
        // permission callback, the resume observer, the refresh effect below and each tap on the
        // contacts card.
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
    }
    // The raw MutableState is kept so checkRegisteredContacts can set and clear it from outside
    // this composable. The delegated read below is what the UI and the tap guards use.
    val isCheckingContactsState = remember { mutableStateOf(false) }
    val isCheckingContacts by isCheckingContactsState
    // contactResult and contactErrorMessage are always written together just before
    // showContactDialog is set. The dialog appears only when a result exists, so every error path
    // also stores a zeroed CheckContactsResult.
    var contactResult by remember { mutableStateOf<CheckContactsResult?>(null) }
    var contactErrorMessage by remember { mutableStateOf<String?>(null) }
    var showContactDialog by remember { mutableStateOf(false) }
    // This is set only when the member-only config is on and the user has neither membership nor
    // an invite reward. Only the dialog's onDismiss clears it.
    var showMemberDialog by remember { mutableStateOf(false) }

    // This is null when the composition's context is not an Activity. Then the rationale checks
    // below count as false, and the tap handler's settings branch, which needs a non-null
    // activity, is never taken.
    val activity = context as? Activity

    // This becomes true after a denial arrives in the launcher callback or after the 5-second
    // recheck finds no grant. Together with a false rationale it sends the next tap to the
    // settings dialog instead of the explanation dialog.
    var permissionDenied by remember { mutableStateOf(false) }
    var needGoToSettings by remember { mutableStateOf(false) }
    // 标记是否收到过权限回调，防止回调未执行的假锁死
    var permissionCallbackReceived by remember { mutableStateOf(false) }

    // The launcher must be registered during composition. It is launched only from the explanation
    // dialog's positive button, and its result marks permissionCallbackReceived so the pending
    // 5-second recheck does nothing.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            permissionCallbackReceived = true
            hasContactPermission = isGranted
            if (isGranted) {
                // A grant clears both denial flags, so a later revocation starts again from the
                // explanation dialog.
                permissionDenied = false
                needGoToSettings = false
                // 授权成功，立即查询
                checkRegisteredContacts(scope, context, isCheckingContactsState) { result, errorMsg ->
                    contactResult = result
                    contactErrorMessage = errorMsg
                    showContactDialog = true
                }
            } else {
                permissionDenied = true
                // A false rationale right after a denial means the system will not show its prompt
                // again, so the only way forward is the app settings page. A true rationale means
                // the user may be asked again later.
                val shouldShow = activity?.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) ?: false
                if (!shouldShow) {
                    needGoToSettings = true
                    showGoSettingsDialog(context)
                } else {
                    // This zeroed result exists only so the result dialog, which needs a non-null
                    // result, can show the message. Because the message contains "权限", it is drawn
                    // in the yellow permission style.
                    contactResult = CheckContactsResult(0, 0)
                    contactErrorMessage = "未授予通讯录权限，无法查询"
                    showContactDialog = true
                }
            }
        }
    )

    // The observer catches a grant made in system settings. When the user returns and the activity
    // resumes with the permission now granted, the query starts without a further tap.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val grantedNow = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                // The query starts only on a change from not granted to granted. A resume while
                // the permission was already known as granted starts nothing, so ordinary app
                // switching does not repeat the query.
                if (grantedNow && !hasContactPermission) {
                    hasContactPermission = true
                    needGoToSettings = false
                    permissionDenied = false
                    checkRegisteredContacts(scope, context, isCheckingContactsState) { result, errorMsg ->
                        contactResult = result
                        contactErrorMessage = errorMsg
                        showContactDialog = true
                    }
                }
            }
        }
        // On being added, a lifecycle observer is sent each event up to the current state. If the
        // screen is already resumed, ON_RESUME arrives at once. The initial grant read above keeps
        // that first event from starting a query.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer when the effect leaves, or when lifecycleOwner changes, stops
            // old observers from writing stale state.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // 更新未读数量与权限状态
    LaunchedEffect(refreshKey, serviceChatUnreadCount) {
        // This reruns when either refreshKey or the unread count changes. It echoes the count back
        // to the caller and refreshes the grant flag. Refreshing the flag here does not start a
        // query; only the observer and the tap do that.
        android.util.Log.d("ProfileScreen", "Updating stats, refreshKey=$refreshKey, unreadCount=$serviceChatUnreadCount")
        onServiceChatUnreadCountChange(serviceChatUnreadCount)
        // If the user granted the permission in settings and this effect runs before the next
        // resume, the flag is already true when ON_RESUME arrives. The observer then sees no
        // change and starts no query.
        hasContactPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    }

    // Surface lays its content out in a box, so the loading overlay declared after the scrolling
    // Column is drawn on top of it and over the full screen.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        // Every card and both dialogs sit inside this scrolling Column. Only the contacts overlay
        // is outside it.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
        ) {
            // 头部区域（带背景图）
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
            ) {
                // 背景图
                Image(
                    painter = painterResource(id = R.drawable.bg_profile),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // 内容（可点击进入编辑资料页）
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                        .clickable { onEditProfileClick() },
                    verticalArrangement = Arrangement.Bottom
                ) {
                    // The whole header area, including this row, is one clickable region that
                    // opens profile editing.
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 头像
                        Surface(
                            modifier = Modifier.size(80.dp),
                            shape = RoundedCornerShape(6.dp),
                            color = Color.White
                        ) {
                            // The painter is created on every composition, even when the avatar is
                            // empty. An empty avatar becomes a null model, and the Image below
                            // then uses the local default drawable instead of this painter.
                            val painterCurrent = rememberAsyncImagePainter(model = currentUser.value.avatar.ifEmpty { null })
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                // While loading, the avatar box shows a small grey spinner, and
                                // the text column shows skeleton bars.
                                if (isProfileLoading) {
                                    // 小灰圈加载占位
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(28.dp),
                                        strokeWidth = 3.dp,
                                        color = Color(0xFF9CA3AF)
                                    )
                                } else {
                                    Image(
                                        // 头像地址为空时使用本地默认头像
                                        painter = (if (currentUser.value.avatar.isNotEmpty()) painterCurrent else painterResource(id = R.drawable.user)),
                                        contentDescription = "头像",
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            }
                        }

                        // 用户信息
                        Column(
                            modifier = Modifier.padding(start = 16.dp)
                        ) {
                            // These three bars stand in for the name, ID and signature lines. The
                            // first is green on grey; the other two use the same grey for bar and
                            // track, so they show as flat grey blocks.
                            if (isProfileLoading) {
                                // 名称骨架
                                LinearProgressIndicator(
                                    modifier = Modifier
                                        .width(120.dp)
                                        .height(8.dp),
                                    color = Color(0xFF07C160),
                                    trackColor = Color(0xFFE0E0E0)
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                // ID骨架
                                LinearProgressIndicator(
                                    modifier = Modifier
                                        .width(80.dp)
                                        .height(6.dp),
                                    color = Color(0xFFE0E0E0),
                                    trackColor = Color(0xFFE0E0E0)
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // 签名骨架
                                LinearProgressIndicator(
                                    modifier = Modifier
                                        .width(100.dp)
                                        .height(6.dp),
                                    color = Color(0xFFE0E0E0),
                                    trackColor = Color(0xFFE0E0E0)
                                )
                            } else {
                                // All three texts read currentUser.value directly. Any later
                                // write, such as the network result replacing the cached user,
                                // recomposes them.
                                Text(
                                    text = currentUser.value.name,
                                    color = Color.Black,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // padStart only ever lengthens the id. "1234" shows as
                                // "000001234", and an id of nine or more characters shows
                                // unchanged.
                                Text(
                                    text = "ID：${currentUser.value.id.padStart(9, '0')}",  // 补零至9位
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(top = 4.dp)
                                )
                                // An empty signature still takes up this padded line.
                                Text(
                                    text = currentUser.value.signature,
                                    color = Color.Black,
                                    fontSize = 14.sp,
                                    modifier = Modifier.padding(top = 4.dp)
                                )
                            }
                        }
                    }
                }
            }

            // 卡片1：个人信息
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .padding(top = 8.dp)
                    .clickable { onSettingsClick() },
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                // This card, and each card below it, uses the same layout: an icon and two lines
                // of text on the left, a trailing arrow on the right, pushed apart by
                // SpaceBetween.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_user_personal),
                            contentDescription = "个人信息",
                            modifier = Modifier.size(18.dp)
                        )
                        Column {
                            Text(text = "个人信息", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text(text = "个人信息、个性签名设置", fontSize = 10.sp, color = Color(0xFF6B7280))
                        }
                    }
                    Image(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }

            // 卡片2：附近的人
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { onNearbyPeopleClick() },
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // The nearby-people card only forwards its click. Its default callback does
                // nothing.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_user_hand),
                            contentDescription = "附近的人",
                            modifier = Modifier.size(18.dp)
                        )
                        Column {
                            Text(text = "附近的人", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text(text = "查看周边的小伙伴哦", fontSize = 10.sp, color = Color(0xFF6B7280))
                        }
                    }
                    Image(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }

            // 卡片3：通讯录查询（可配置显示，自定义UI）
            if (contactCheckVisible) {
                // The card is present only while contactCheckVisible is true. That value is set by
                // the website config read in the first effect and starts visible before the config
                // arrives.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .clickable {
                            // This guard reads the overlay flag at tap time.
                            // checkRegisteredContacts sets that flag synchronously before it
                            // launches, so taps during a query are ignored here.
                            if (!isCheckingContacts) {
                                // The config is fetched again on every tap, so a change to
                                // memberOnlyChat applies without a refresh. Any config error
                                // counts as not member-only.
                                scope.launch {
                                    // 检查会员专属配置（邀请奖励会员同样放行）
                                    val memberOnly = when (val configResult = UserRepository.getWebsiteConfig()) {
                                        is Result.Success -> (configResult.data as? WebsiteConfig)?.memberOnlyChat ?: false
                                        is Result.Error -> false
                                    }
                                    // Either flag is enough. For example, isMember false with
                                    // inviteRewardMember true still passes the member-only check.
                                    val allowByInvite = currentUser.value.isMember || currentUser.value.inviteRewardMember
                                    // Returning here leaves the permission state untouched.
                                    // Nothing is requested or queried until the user qualifies.
                                    if (memberOnly && !allowByInvite) {
                                        // 非会员且未获得邀请奖励：显示会员提示弹窗
                                        showMemberDialog = true
                                        return@launch
                                    }

                                    // 每次点击都重新检查权限（用户后续可能在系统设置中开启权限）
                                    val currentPermissionState = ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.READ_CONTACTS
                                    )
                                    // The grant is re-read on every tap, so a permission changed
                                    // outside the app since the last resume or refresh is seen
                                    // before deciding between querying and asking.
                                    hasContactPermission = currentPermissionState == PackageManager.PERMISSION_GRANTED

                                    // 已授权直接查询；未授权则走权限申请流程
                                    // A quick second tap, whose config came back after the first
                                    // tap's query began, starts no second query.
                                    if (hasContactPermission) {
                                        // The flag is checked again because the config request
                                        // above suspends. A second tap can pass the outer guard
                                        // before the first tap's query has started.
                                        if (!isCheckingContacts) checkRegisteredContacts(scope, context, isCheckingContactsState) { result, errorMsg ->
                                            contactResult = result
                                            contactErrorMessage = errorMsg
                                            showContactDialog = true
                                        }
                                    } else {
                                        // 未授予权限：根据shouldShowRequestPermissionRationale判断处理逻辑
                                        if (activity != null && !shouldShowRationale(activity) && permissionDenied) {
                                            // 用户已拒绝且系统不再弹出说明，引导前往系统设置
                                            needGoToSettings = true
                                            // This path needs a non-null activity, no rationale,
                                            // and a recorded denial. A first-time tap has no
                                            // recorded denial, so it always gets the explanation
                                            // dialog first, even when the rationale is false.
                                            showGoSettingsDialog(context)
                                        } else {
                                            // 先显示自定义权限说明对话框
                                            AlertDialog.Builder(context)
                                                .setTitle("通讯录权限说明")
                                                .setMessage("需要读取您的通讯录，用于匹配已注册的好友，仅获取手机号进行匹配，不会保存通讯录内容。您可以随时在系统设置中关闭此权限。")
                                                .setPositiveButton("授权") { _, _ ->
                                                    // 用户同意后，执行ActivityResultLauncher请求权限
                                                    // 设置标志，防止回调未执行导致假锁死
                                                    permissionCallbackReceived = false
                                                    // The flag is cleared just before launching, so the
                                                    // recheck below can tell whether this particular
                                                    // request produced a callback.
                                                    try {
                                                        // If launch throws, the catch below sets
                                                        // needGoToSettings and shows the settings dialog
                                                        // instead of waiting for a result.
                                                        requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                                                        // 启动倒计时检测，如果5秒内没收到回调则重新检查权限
                                                        scope.launch {
                                                            // The recheck runs in the screen's coroutine scope.
                                                            // If the screen leaves the composition within 5,000
                                                            // ms, it is cancelled and never runs.
                                                            kotlinx.coroutines.delay(5000)
                                                            // If a callback arrived within 5 seconds, this does
                                                            // nothing. If not, the grant is read directly,
                                                            // because the system prompt may never have been
                                                            // shown.
                                                            if (!permissionCallbackReceived) {
                                                                // 权限弹窗可能未弹出，重新检查权限状态
                                                                val recheckState = ContextCompat.checkSelfPermission(
                                                                    context,
                                                                    Manifest.permission.READ_CONTACTS
                                                                )
                                                                hasContactPermission = recheckState == PackageManager.PERMISSION_GRANTED
                                                                // A missing grant is recorded as a denial but shows
                                                                // no dialog here. The next tap takes the settings
                                                                // path if the system also reports no rationale.
                                                                if (!hasContactPermission) {
                                                                    // 权限未授予，提示用户去设置
                                                                    needGoToSettings = true
                                                                    permissionDenied = true
                                                                }
                                                            }
                                                        }
                                                    } catch (e: Exception) {
                                                        // 如果请求失败，直接提示用户去设置
                                                        needGoToSettings = true
                                                        // This is the only failure path in the explanation
                                                        // dialog that leads straight to the settings page.
                                                        showGoSettingsDialog(context)
                                                    }
                                                }
                                                .setNegativeButton("取消", null)
                                                .setCancelable(false)
                                                .show()
                                        }
                                    }
                                }
                            }
                        },
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_user_book),
                                contentDescription = "通讯录",
                                modifier = Modifier.size(18.dp)
                            )
                            Column {
                                Text(text = "通讯录查询", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                Text(text = "查找通讯录中已注册的好友", fontSize = 10.sp, color = Color(0xFF6B7280))
                            }
                        }
                        // The trailing spinner replaces the arrow glyph for as long as the shared
                        // flag is true, matching the full-screen overlay below.
                        if (isCheckingContacts) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                strokeWidth = 2.dp,
                                color = Color(0xFF3B82F6)
                            )
                        } else {
                            Text(
                                text = ">",
                                color = Color(0xFF97A2B0),
                                fontSize = 5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // 卡片4：会员
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { onMembershipClick() },
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_user_pet),
                            contentDescription = "会员",
                            modifier = Modifier.size(18.dp)
                        )
                        Column {
                            Text(text = "会员", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            // The subtitle depends only on isMember. A user who passes the
                            // member-only check through inviteRewardMember still sees the sign-up
                            // prompt here.
                            Text(
                                text = if (currentUser.value.isMember) "会员中心" else "开通会员，畅享特权",
                                fontSize = 10.sp,
                                color = Color(0xFF6B7280)
                            )
                        }
                    }
                    Image(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }

            // 卡片5：邀请朋友
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { onInviteClick() },
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_user_invite),
                            contentDescription = "邀请好友",
                            modifier = Modifier.size(18.dp)
                        )
                        Column {
                            Text(text = "邀请朋友", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text(text = "邀请好友注册，获取会员", fontSize = 10.sp, color = Color(0xFF6B7280))
                        }
                    }
                    Image(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }

            // 卡片6：客服
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { onCustomerServiceClick() },
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_user_customer_service),
                            contentDescription = "客服",
                            modifier = Modifier.size(18.dp)
                        )
                        Column {
                            Text(
                                text = "人工客服",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                            // Any count above zero turns the subtitle into a red "N 条新消息" line.
                            // For example, 3 shows "3 条新消息". Zero or a negative count shows the
                            // default grey text.
                            Text(
                                text = if (serviceChatUnreadCount > 0) "$serviceChatUnreadCount 条新消息" else "联系客服或APP问题，会有专人回复",
                                fontSize = 10.sp,
                                color = if (serviceChatUnreadCount > 0) Color(0xFFEF4444) else Color(0xFF6B7280)
                            )
                        }
                    }
                    Image(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }

            // 显示查询结果对话框
            if (showContactDialog && contactResult != null) {
                // contactResult is non-null here because of the condition above. Dismissing clears
                // the message but keeps the old result, which the next query overwrites.
                ContactResultDialog(
                    result = contactResult!!,
                    errorMessage = contactErrorMessage,
                    onDismiss = {
                        showContactDialog = false
                        contactErrorMessage = null
                    }
                )
            }

            // 会员提示弹窗
            if (showMemberDialog) {
                // Confirming only calls onMembershipClick. The dialog stays shown until onDismiss
                // sets showMemberDialog to false.
                MemberRequiredDialog(
                    onDismiss = { showMemberDialog = false },
                    onConfirm = {
                        // 跳转会员页（通过传入的回调）
                        onMembershipClick()
                    }
                )
            }
        }

        // 通讯录查询加载遮罩
        if (isCheckingContacts) {
            // The overlay is present only while isCheckingContacts is true. It dims the whole
            // screen with a translucent black and shows a centred card with a spinner and two
            // lines of text.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
                    .clickable(enabled = false) { },
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    shadowElevation = 8.dp
                ) {
                    Column(
                        modifier = Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(32.dp),
                            strokeWidth = 3.dp,
                            color = Color(0xFF3B82F6)
                        )

                        Text(
                            text = "正在匹配通讯录",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            color = Color(0xFF1F2937)
                        )

                        Text(
                            text = "请稍候...",
                            fontSize = 14.sp,
                            color = Color(0xFF6B7280)
                        )
                    }
                }
            }
        }
    }
}

/**
 * 读取通讯录手机号，优先 CommonDataKinds.Phone，为空时依次回退 Data(mimetype=...)、Contacts 反查、SIM 联系人
 * @return Pair<手机号列表, 错误消息>
 */
private fun readContactsPhones(contentResolver: android.content.ContentResolver): Pair<List<String>, String?> {
    // A set removes duplicates across every source. The same number stored under two contacts, or
    // formatted two ways that strip to the same digits, is sent once.
    val phones = mutableSetOf<String>()
    var errorMsg: String? = null
    try {
        // This first query is kept in a variable because its null result is checked again at the
        // end to decide whether to report a likely permission problem.
        val phoneCursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null, null, null, null
        )
        phoneCursor?.use { cursor ->
            val idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) {
                val raw = if (idx != -1) cursor.getString(idx) else null
                // Every character that is not an ASCII digit is removed, so "+1 (555) 010-2000"
                // becomes "15550102000". A null or all-symbol value is skipped.
                val digits = raw?.replace("[^0-9]".toRegex(), "") ?: continue
                if (digits.isEmpty()) continue
                phones.add(digits)
            }
        }

        // Each fallback runs only when every earlier source gave no numbers at all. One number
        // from an earlier source is enough to skip all the sources after it.
        if (phones.isEmpty()) {
            contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                null,
                "mimetype = ?",
                arrayOf("vnd.android.cursor.item/phone_v2"),
                null
            )?.use { cursor ->
                val idx = cursor.getColumnIndex("data1")
                while (cursor.moveToNext()) {
                    val raw = if (idx != -1) cursor.getString(idx) else null
                    val digits = raw?.replace("[^0-9]".toRegex(), "") ?: continue
                    if (digits.isEmpty()) continue
                    phones.add(digits)
                }
            }
        }

        // This source asks for each contact's phones by CONTACT_ID, one extra query per contact
        // marked as having a number. Its cost grows with the size of the address book.
        if (phones.isEmpty()) {
            // 兼容写法：通过 Contacts 表查询 has_phone_number > 0，再反查电话列表
            contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                null,
                null,
                null
            )?.use { contactsCursor ->
                val idColumn = contactsCursor.getColumnIndex(ContactsContract.Contacts._ID)
                // A missing HAS_PHONE_NUMBER column is treated as 1 below, so every contact with
                // an id is then looked up.
                val hasPhoneColumn = contactsCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)

                while (contactsCursor.moveToNext()) {
                    val contactId = contactsCursor.getString(idColumn)
                    val hasPhone = if (hasPhoneColumn != -1) contactsCursor.getInt(hasPhoneColumn) else 1

                    if (hasPhone > 0 && contactId != null) {
                        contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(contactId),
                            null
                        )?.use { phoneCursor ->
                            val phoneIdx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                            while (phoneCursor.moveToNext()) {
                                val raw = if (phoneIdx != -1) phoneCursor.getString(phoneIdx) else null
                                val digits = raw?.replace("[^0-9]".toRegex(), "") ?: continue
                                if (digits.isEmpty()) continue
                                phones.add(digits)
                            }
                        }
                    }
                }
            }
        }
        
        // Fallback: 本地SIM联系人（在支持读取SIM卡电话号码的设备上有效）
        if (phones.isEmpty()) {
            // This query has its own try, so an exception from the SIM source is swallowed. It
            // does not turn into an error message, and numbers already found are kept.
            try {
                contentResolver.query(
                    Uri.parse("content://icc/adn"),
                    null, null, null, null
                )?.use { simCursor ->
                    // SIM 联系人的号码列为 number
                    val idx = simCursor.getColumnIndex("number")
                    while (simCursor.moveToNext()) {
                        val raw = if (idx != -1) simCursor.getString(idx) else null
                        val digits = raw?.replace("[^0-9]".toRegex(), "") ?: continue
                        if (digits.isEmpty()) continue
                        phones.add(digits)
                    }
                }
            } catch (_: Exception) {
                // ignore SIM read failures on devices without ICC support
            }
        }
        
        // 所有方法都没有找到号码，且首次查询返回null，可能是权限问题
        if (phones.isEmpty() && phoneCursor == null) {
            // The message is set only when nothing was found and the very first cursor was null. A
            // readable but empty address book returns an empty list with no error.
            errorMsg = "通讯录查询返回空(cursor为null)，可能未授予通讯录权限"
        }
    } catch (se: SecurityException) {
        // 权限错误，返回错误信息
        errorMsg = "未授予通讯录权限，无法读取"
    } catch (e: Exception) {
        // 其他异常
        android.util.Log.e("ContactRead", "读取通讯录失败: ${e.message}")
        // SecurityException is caught before the general case and gets a fixed message. Other
        // exceptions are logged and their message is passed to the caller. Numbers gathered before
        // the exception are still returned.
        errorMsg = "读取通讯录失败：${e.message}"
    }
    
    // The set becomes a list. Callers treat a non-null message as taking precedence over any
    // numbers in it.
    return Pair(phones.toList(), errorMsg)
}

/**
 * 检查手机通讯录中已注册的联系人
 * @param scope 协程作用域
 * @param context Android上下文
 * @param isCheckingContacts 查询中状态标志（查询期间为true）
 * @param callback 完成回调，传递结果和错误消息
 */
private fun checkRegisteredContacts(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    isCheckingContacts: MutableState<Boolean>,
    callback: (CheckContactsResult, String?) -> Unit
) {
    // The flag is set before launching, on the calling thread. The tap guards and the overlay
    // therefore see true at once, before the coroutine starts.
    isCheckingContacts.value = true

    // Every path through this coroutine clears the flag in finally, including cancellation when
    // the scope ends.
    scope.launch {
        // callbackCalled is set before each callback call. If the callback itself throws, the
        // catch below logs the error without calling it a second time.
        var callbackCalled = false
        try {
            // 在IO线程读取通讯录（耗时操作）
            val (phones, errorMsg) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                // Reading the content providers can take a while on a large address book, so it
                // runs on the IO dispatcher. The network call and the callbacks run back on the
                // scope's own dispatcher.
                readContactsPhones(context.contentResolver)
            }

            when {
                // 情况1：有错误消息（通常是权限问题）
                errorMsg != null -> {
                    callbackCalled = true
                    // An error from the reader, usually a permission message, wins even when some
                    // numbers were also read. Those numbers are never sent to the server.
                    callback(CheckContactsResult(0, 0), errorMsg)
                }
                // 情况2：有号码，调用API查询
                phones.isNotEmpty() -> {
                    // The full list goes to the server in one call. On success the server's result
                    // is passed on unchanged.
                    when (val result = UserRepository.checkRegisteredContacts(phones)) {
                        is Result.Success -> {
                            callbackCalled = true
                            callback(result.data, null)
                        }
                        is Result.Error -> {
                            callbackCalled = true
                            // On a server error, the number of local numbers is kept in the first
                            // field and zero in the second. The server's message then becomes the
                            // dialog text.
                            callback(CheckContactsResult(phones.size, 0), result.message)
                        }
                    }
                }
                // 情况3：无号码且无错误
                else -> {
                    callbackCalled = true
                    // With no numbers and no error, the dialog shows the green "no registered
                    // friends" text.
                    callback(CheckContactsResult(0, 0), null)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("ContactCheck", "查询失败: ${e.message}")
            // An exception thrown before any callback, such as one from the reader dispatch or the
            // repository call, becomes a zeroed result with a "查询失败" message.
            if (!callbackCalled) {
                callback(CheckContactsResult(0, 0), "查询失败：${e.message}")
            }
        } finally {
            isCheckingContacts.value = false
        }
    }
}

/**
 * 检查是否应该显示权限请求理由
 * 用于判断用户是否需要解释为什么需要这个权限
 */
private fun shouldShowRationale(activity: Activity?): Boolean {
    // A null activity counts as no rationale.
    if (activity == null) return false
    return activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
}

/**
 * 跳转到应用设置页面
 */
private fun goToAppSettings(context: android.content.Context) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the given context is not an
        // Activity.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        // If the settings screen cannot be opened, a long Toast tells the user to go there by
        // hand.
        android.widget.Toast.makeText(context, "无法打开设置，请手动前往设置开启通讯录权限", android.widget.Toast.LENGTH_LONG).show()
    }
}

/**
 * 显示前往设置的对话框
 */
private fun showGoSettingsDialog(context: android.content.Context) {
    // This is a platform AlertDialog shown over the given context, not a Compose dialog. Only the
    // positive button leaves the app; the negative button just closes it.
    android.app.AlertDialog.Builder(context)
        .setTitle("通讯录权限未开启")
        .setMessage("查找已注册好友需要读取通讯录，您已拒绝该权限。可前往系统设置开启「通讯录」权限后返回本页面重试。")
        .setPositiveButton("去设置") { _, _ ->
            goToAppSettings(context)
        }
        .setNegativeButton("暂不开启", null)
        .show()
}

/**
 * 显示查询结果对话框
 */
@Composable
fun ContactResultDialog(
    result: CheckContactsResult,
    errorMessage: String? = null,
    onDismiss: () -> Unit
) {
    // Any non-null message counts as an error, even an empty one. The result's counts are then not
    // shown.
    val isErrorState = errorMessage != null
    // Permission errors are recognised only by the text "权限" in the message. The reader's two
    // permission messages and the denial message all contain it. A server error whose text happens
    // to contain it is styled the same way.
    val isPermissionError = errorMessage?.contains("权限") == true
    
    // 根据状态选择背景颜色
    val bgColor = when {
        // The checks are in order, so a permission message gets the amber style rather than the
        // red one.
        isPermissionError -> Color(0xFFF59E0B)  // 黄色警告
        isErrorState -> Color(0xFFEF4444)       // 红色错误
        else -> Color(0xFF10B981)               // 绿色成功
    }
    
    // The title follows the same precedence as the colour: permission, then other errors, then
    // success.
    val titleText = when {
        isPermissionError -> "权限提示"
        isErrorState -> "查询失败"
        else -> "查询结果"
    }
    
    // Turning off the platform default width lets the card fill the screen, less its 48 dp side
    // padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = bgColor
            )
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // 标题
                Text(
                    text = titleText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.Black
                )
                
                // 内容
                if (isErrorState) {
                    // 显示错误消息
                    Text(
                        text = errorMessage.orEmpty(),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        color = if (isPermissionError) Color(0xFF92400E) else Color.Black
                    )
                } else {
                    // 显示查询结果
                    Text(
                        text = if (result.registered > 0) 
                            "找到 ${result.registered} 位已注册好友" 
                        else 
                            "通讯录中没有已注册的好友",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        color = Color.Black
                    )
                }
                
                // 按钮
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF3B82F6)
                    ),
                    shape = RoundedCornerShape(20.dp)
                ) {
                    // The single button only calls onDismiss, the same action as tapping outside
                    // the dialog.
                    Text(
                        text = "好的",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Draws one settings row: a grey circle with the first character of the title, the title and
 * optional subtitle, and an arrow. The title must be non-empty, because first() throws on an empty
 * string. The subtitle line is drawn only when it has text.
 */
@Composable
fun SettingItemRow(item: SettingItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clickable { },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 图标（使用标题首字替代）
        Surface(
            modifier = Modifier.size(40.dp),
            shape = CircleShape,
            color = Color(0xFFE5E5E5)
        ) {
            Text(
                text = item.title.first().toString(),
                modifier = Modifier.align(Alignment.CenterVertically),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // 标题和副标题
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp)
        ) {
            Text(
                text = item.title,
                fontSize = 16.sp
            )
            if (item.subtitle.isNotEmpty()) {
                Text(
                    text = item.subtitle,
                    color = Color(0xFF999999),
                    fontSize = 12.sp
                )
            }
        }

        // 箭头
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_right),
            contentDescription = "箭头",
            tint = Color(0xFF999999)
        )
    }
}

/** 拉取自己的资料写入 currentUser，并更新会话中缓存的用户信息 */
private suspend fun loadProfileData() {
    // Only currentUser is written here. A failure is logged and leaves the displayed user as it
    // was. Exceptions are not caught here, so they reach the caller's timeout and error handling.
    when (val r = UserRepository.getProfile()) {
        is Result.Success -> currentUser.value = r.data
        is Result.Error -> android.util.Log.w("ProfileScreen", "Fetch profile failed: ${r.message}")
    }
}
