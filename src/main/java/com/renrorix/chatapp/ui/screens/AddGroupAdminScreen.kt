/*
 * Lets the group owner promote several plain members to admin at once, using the shared
 * GroupMemberPicker. The ids that applyToPicked reports as added drive both a count toast and the
 * onConfirm callback.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.renrorix.chatapp.data.GroupRole
import com.renrorix.chatapp.network.UserRepository

/**
 * 添加管理员（群主）：从普通成员中多选，逐个设置，onConfirm 收到设置成功的成员 id。
 */
@Composable
fun AddGroupAdminScreen(
    groupId: String,
    currentUserId: String,
    onNavigateBack: () -> Unit,
    onConfirm: (List<String>) -> Unit
) {
    val context = LocalContext.current
    // Only other members whose role is MEMBER can be ticked. If applyToPicked reports nobody
    // added, no toast is shown and onConfirm is not called.
    GroupMemberPicker(
        groupId = groupId,
        title = "添加管理员",
        confirmLabel = "确定",
        multiSelect = true,
        selectable = { m, _ -> m.user.id != currentUserId && m.role == GroupRole.MEMBER },
        onBack = onNavigateBack,
        onPicked = { picked ->
            val added = applyToPicked(context, picked) { UserRepository.addGroupAdmin(groupId, it) }
            if (added.isNotEmpty()) {
                Toast.makeText(context, "已添加${added.size}位管理员", Toast.LENGTH_SHORT).show()
                onConfirm(added)
            }
        }
    )
}
