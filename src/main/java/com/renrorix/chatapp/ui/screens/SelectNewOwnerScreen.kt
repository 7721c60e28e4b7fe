/*
 * Lets the user pick one other member and transfer group ownership through
 * UserRepository.transferGroupOwner.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

/**
 * 转让群主：选择一位其他成员，转让成功后 onConfirm(新群主 id)，自己变为普通成员。
 */
@Composable
fun SelectNewOwnerScreen(
    groupId: String,
    myUserId: String,
    onBack: () -> Unit,
    onConfirm: (String) -> Unit
) {
    val context = LocalContext.current
    // multiSelect is false and only oneself is excluded; an empty pick returns from the onPicked
    // lambda without any request.
    GroupMemberPicker(
        groupId = groupId,
        title = "选择新群主",
        confirmLabel = "转让",
        multiSelect = false,
        selectable = { m, _ -> m.user.id != myUserId },
        onBack = onBack,
        onPicked = { picked ->
            val newOwner = picked.firstOrNull() ?: return@GroupMemberPicker
            when (val result = UserRepository.transferGroupOwner(groupId, newOwner.user.id)) {
                is Result.Success -> {
                    // onConfirm fires only after Success; on Error the message is toasted and the
                    // screen stays as it was.
                    Toast.makeText(context, "已转让群主", Toast.LENGTH_SHORT).show()
                    onConfirm(newOwner.user.id)
                }
                is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            }
        }
    )
}
