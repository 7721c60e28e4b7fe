package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.renrorix.chatapp.data.GroupRole
import com.renrorix.chatapp.network.Result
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
    GroupMemberPicker(
        groupId = groupId,
        title = "移除管理员",
        confirmLabel = "确定",
        multiSelect = true,
        selectable = { m, _ -> m.user.id != currentUserId && m.role == GroupRole.ADMIN },
        onBack = onNavigateBack,
        onPicked = { picked ->
            val removed = mutableListOf<String>()
            for (m in picked) {
                when (val result = UserRepository.removeGroupAdmin(groupId, m.user.id)) {
                    is Result.Success -> removed += m.user.id
                    is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                }
            }
            if (removed.isNotEmpty()) {
                Toast.makeText(context, "已移除${removed.size}位管理员", Toast.LENGTH_SHORT).show()
                onConfirm(removed)
            }
        }
    )
}
