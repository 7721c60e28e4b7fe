/*
 * Lets the user pick several group admins and revoke each one's role through
 * UserRepository.removeGroupAdmin, then reports how many were revoked.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.renrorix.chatapp.data.GroupRole
import com.renrorix.chatapp.network.UserRepository

/**
 * 移除管理员（群主）：从管理员中多选，逐个撤销，onConfirm 收到撤销成功的成员 id。
 */
@Composable
fun RemoveGroupAdminScreen(
    groupId: String,
    currentUserId: String,
    onNavigateBack: () -> Unit,
    onConfirm: (List<String>) -> Unit
) {
    val context = LocalContext.current
    // Only rows for someone other than currentUserId whose role is ADMIN are selectable, so the
    // owner and plain members cannot be picked.
    GroupMemberPicker(
        groupId = groupId,
        title = "移除管理员",
        confirmLabel = "确定",
        multiSelect = true,
        selectable = { m, _ -> m.user.id != currentUserId && m.role == GroupRole.ADMIN },
        onBack = onNavigateBack,
        onPicked = { picked ->
            val removed = applyToPicked(context, picked) { UserRepository.removeGroupAdmin(groupId, it) }
            if (removed.isNotEmpty()) {
                // With nothing revoked, neither the toast nor onConfirm fires.
                Toast.makeText(context, "已移除${removed.size}位管理员", Toast.LENGTH_SHORT).show()
                onConfirm(removed)
            }
        }
    )
}
