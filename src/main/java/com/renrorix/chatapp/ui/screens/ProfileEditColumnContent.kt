/*
 * Renders five profile rows from the shared user state. Tapping a row passes that row's field key
 * to onEditField, except the region row, which starts a location permission request. Row text is
 * read from MutableState values, so changes to userState or isLocatingState refresh the rows when
 * they recompose.
 */
package com.renrorix.chatapp.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renrorix.chatapp.data.User
import kotlinx.coroutines.CoroutineScope

/** 个人资料编辑卡片内容：昵称、个性签名、性别、年龄、地区各一行，点击地区时请求定位权限 */
internal class ProfileEditColumnContent(
    private val onEditField: (String) -> Unit,
    private val userState: MutableState<User>,
    private val isLocatingState: MutableState<Boolean>,
    private val context: Context,
    private val activity: Activity,
    private val hasLocationPermissionState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val permissionDeniedState: MutableState<Boolean>,
    private val needGoToSettingsState: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionCallbackReceivedState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Each click lambda is remembered with onEditField as its key. The same instance is reused
        // across recompositions until a different callback is passed.
        ProfileEditRow("昵称", userState.value.name, remember(onEditField) { { onEditField("name") } })
        val signature = if (userState.value.signature.isEmpty()) "未设置" else userState.value.signature
        ProfileEditRow("个性签名", signature, remember(onEditField) { { onEditField("signature") } })
        ProfileEditRow("性别", userState.value.gender, remember(onEditField) { { onEditField("gender") } })
        // The age row sends the "birthday" key, not "age". Age is shown with the 岁 suffix, so 25
        // is displayed as "25岁".
        ProfileEditRow("年龄", "${userState.value.age}岁", remember(onEditField) { { onEditField("birthday") } })
        val regionText = when {
            // Locating takes priority over a stored region, so an existing region is hidden while
            // a location request is in progress.
            isLocatingState.value -> "定位中..."
            userState.value.region.isNotEmpty() -> userState.value.region
            else -> "未设置"
        }
        ProfileEditRow("地区", regionText, {
            // Taps while locating is in progress are ignored, so a second permission request is
            // not started.
            if (!isLocatingState.value) {
                requestLocationPermission(context, activity, hasLocationPermissionState, scope, isLocatingState, permissionDeniedState, needGoToSettingsState, permissionLauncher, permissionCallbackReceivedState)
            }
        })
    }
}
