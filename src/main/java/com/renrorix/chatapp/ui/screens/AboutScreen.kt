/*
 * Shows the app's About page: logo, name and installed version, a card of entries, and an update
 * dialog. The screen reads the installed package's version once and keeps the update state in
 * remembered MutableState holders. It passes those holders, along with the navigation callbacks,
 * to an AboutScreenCardContent that renders the card. checkForUpdate takes the same set of
 * holders: it queries the server, writes the outcome back on the main thread, and can open the
 * dialog. The dialog below reads latestVersion and showUpdateDialog, and is composed only when
 * both are set.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.VersionInfoDTO
import com.renrorix.chatapp.util.AppStoreHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 关于我们：图标、版本号、检查更新（有新版本时去应用商店）、用户协议、隐私政策、联系我们 */
@Composable
fun AboutScreen(
    onBackClick: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onCustomerServiceClick: () -> Unit
) {
    val context = LocalContext.current
    // The package lookup runs once per time this screen enters composition, not on every
    // recomposition, because remember keeps its result.
    val packageInfo = remember { context.packageManager.getPackageInfo(context.packageName, 0) }
    // versionName can be null on PackageInfo, so "1.0.0" is shown in that case.
    val versionName = packageInfo.versionName ?: "1.0.0"
    // getLongVersionCode returns a Long; toInt keeps it as an Int to match checkForUpdate and the
    // repository call. A code such as 12 stays 12.
    val localVersionCode = remember { PackageInfoCompat.getLongVersionCode(packageInfo).toInt() }
    val isCheckingUpdate = remember { mutableStateOf(false) }
    val latestVersion = remember { mutableStateOf<VersionInfoDTO?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    // Starts as the current-version line; checkForUpdate later replaces it with the
    // latest-version, up-to-date or failure text.
    val versionInfo = remember { mutableStateOf("当前版本 $versionName") }
    // Created once with no remember keys, so it keeps the callbacks and version code from the
    // first composition. The four state holders it receives are the same objects this screen
    // reads.
    val cardContent = remember {
        AboutScreenCardContent(
            localVersionCode, onUserAgreementClick, onPrivacyPolicyClick, onCustomerServiceClick,
            isCheckingUpdate, latestVersion, showUpdateDialog, versionInfo
        )
    }

    SettingsPage("关于我们", onBackClick) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(32.dp))
            Image(
                painter = painterResource(id = R.drawable.ic_app_logo),
                contentDescription = "应用图标",
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(18.dp))
            )
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.app_name), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("版本 $versionName", color = Color(0xFF999999), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(24.dp))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column {
                    // Content is called with cardContent as its receiver, so it runs in that
                    // object's scope and reaches the shared state through it.
                    with(cardContent) { Content() }
                }
            }
        }
    }

    // Copied into a local val so the null check below smart-casts it, which a MutableState's value
    // does not allow.
    val latest = latestVersion.value
    if (showUpdateDialog.value && latest != null) {
        // For a forced update, back or outside taps are ignored and no dismiss button is given.
        // The confirm button then opens the store but leaves the dialog up, so it is still showing
        // if the user comes back without updating.
        AlertDialog(
            // 强制更新时不能关闭
            onDismissRequest = { if (!latest.is_force) showUpdateDialog.value = false },
            title = { Text("发现新版本 ${latest.version_name}") },
            text = { Text(latest.update_log.ifEmpty { "新版本已发布，建议立即更新" }) },
            confirmButton = {
                TextButton(onClick = {
                    if (!latest.is_force) showUpdateDialog.value = false
                    AppStoreHelper.openAppStore(context)
                }) { Text("立即更新") }
            },
            dismissButton = if (latest.is_force) null else {
                { TextButton(onClick = { showUpdateDialog.value = false }) { Text("稍后再说") } }
            }
        )
    }
}

/** 关于页的一行：标题 + 右箭头 */
@Composable
internal fun AboutItem(title: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row, not just the text, responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the title take all free width, which pushes the arrow to the row's end.
        Text(title, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_right),
            contentDescription = "箭头",
            tint = Color(0xFF999999)
        )
    }
}

/**
 * 向服务端查询新版本：有更新时记下版本信息并弹出更新对话框，否则在「检查更新」下显示结果。
 * 在 IO 线程调用，状态回到主线程再写。
 */
internal suspend fun checkForUpdate(
    localVersionCode: Int,
    isCheckingUpdate: MutableState<Boolean>,
    latestVersion: MutableState<VersionInfoDTO?>,
    showUpdateDialog: MutableState<Boolean>,
    versionInfo: MutableState<String>
) {
    // The request runs on whatever dispatcher the caller uses; only the state writes below move to
    // Main.
    val result = UserRepository.checkUpdate(localVersionCode)
    // All MutableState writes happen in this block, after the network result is in hand.
    withContext(Dispatchers.Main) {
        when (result) {
            is Result.Success -> {
                val info = result.data
                // An update needs both the server's has_update flag and a strictly higher version
                // code. With a local code of 12, has_update true and version_code 12 still gives
                // "已是最新版本".
                if (info.has_update && info.version_code > localVersionCode) {
                    latestVersion.value = info
                    versionInfo.value = "发现新版本 ${info.version_name}"
                    showUpdateDialog.value = true
                } else {
                    versionInfo.value = "已是最新版本"
                }
            }
            is Result.Error -> versionInfo.value = "检查失败：${result.message}"
        }
        // Cleared after every result branch. This function never sets isCheckingUpdate to true, so
        // the caller must do that before the call.
        isCheckingUpdate.value = false
    }
}
