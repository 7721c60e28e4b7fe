/*
 * Renders a padded, start-aligned row of media options for the chat input bar and sends each tap
 * into a coroutine on the caller's scope. Each option passes its own picker launcher, along with
 * the shared isGroup, peerIsMember and showMemberDialog arguments, to a suspending launch helper.
 * The composable itself holds no state. The burn-image option appears only while
 * burnMessageEnabled is true, and it uses its own launcher.
 */
package com.renrorix.chatapp.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import com.renrorix.chatapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The launchers come from the caller, so result handling stays wherever they were registered. This
 * function only decides which launcher each option starts.
 */
@Composable
internal fun ChatInputBarMediaOptions(
    burnMessageEnabled: Boolean,
    scope: CoroutineScope,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    isGroup: Boolean,
    peerIsMember: Boolean,
    showMemberDialog: androidx.compose.runtime.MutableState<Boolean>,
    videoPicker: ManagedActivityResultLauncher<String, Uri?>,
    burnImagePicker: ManagedActivityResultLauncher<String, Uri?>,
) {
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        MediaOptionItem(
            label = "图片",
            iconRes = R.drawable.ic_media_image,
            onClick = {
                scope.launch {
                    launchImagePicker(
                        imagePicker = imagePicker,
                        isGroup = isGroup,
                        peerIsMember = peerIsMember,
                        showMemberDialog = showMemberDialog,
                    )
                }
            },
        )
        // Does the same kind of launch as the image option, but through videoPickClick rather than
        // inline.
        MediaOptionItem(
            label = "视频",
            iconRes = R.drawable.ic_add,
            onClick = { videoPickClick(scope, videoPicker, isGroup, peerIsMember, showMemberDialog) },
        )
        // When burnMessageEnabled is false, the row holds only the image and video options.
        if (burnMessageEnabled) {
            MediaOptionItem(
                label = "闪图",
                iconRes = R.drawable.ic_burn_read,
                onClick = {
                    scope.launch {
                        // burnImagePicker is passed under the imagePicker name, so a burn-image
                        // pick goes to a different launcher than an ordinary image pick.
                        launchBurnImagePicker(
                            imagePicker = burnImagePicker,
                            isGroup = isGroup,
                            peerIsMember = peerIsMember,
                            showMemberDialog = showMemberDialog,
                        )
                    }
                },
            )
        }
    }
}

/**
 * The same showMemberDialog state object is handed on, so any option's helper works on one shared
 * dialog flag.
 */
private fun videoPickClick(
    scope: CoroutineScope,
    videoPicker: ManagedActivityResultLauncher<String, Uri?>,
    isGroup: Boolean,
    peerIsMember: Boolean,
    showMemberDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    scope.launch {
        launchVideoPicker(
            videoPicker = videoPicker,
            isGroup = isGroup,
            peerIsMember = peerIsMember,
            showMemberDialog = showMemberDialog,
        )
    }
}
