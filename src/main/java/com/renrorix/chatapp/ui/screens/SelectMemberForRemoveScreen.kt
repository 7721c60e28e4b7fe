/*
 * Lets the user pick several members to remove through UserRepository.removeGroupMember and
 * reports how many left the group.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.renrorix.chatapp.data.GroupRole
import com.renrorix.chatapp.network.UserRepository

/**
 * 选择要移出群聊的成员：群主可移出任何成员，管理员只能移出普通成员。
 * 逐个移出，onConfirm 收到移出成功的成员 id。
 */
@Composable
fun SelectMemberForRemoveScreen(
    groupId: String,
    myUserId: String,
    onBack: () -> Unit,
    onConfirm: (List<String>) -> Unit
) {
    val context = LocalContext.current
    // iAmOwner is found by scanning the whole member list for each row. Example: as an ADMIN,
    // another ADMIN fails the MEMBER check and is not selectable, while as OWNER that same ADMIN
    // is; the owner and oneself never are.
    GroupMemberPicker(
        groupId = groupId,
        title = "移出成员",
        confirmLabel = "移出",
        multiSelect = true,
        selectable = { m, all ->
            val iAmOwner = all.any { it.user.id == myUserId && it.role == GroupRole.OWNER }
            m.user.id != myUserId && m.role != GroupRole.OWNER && (iAmOwner || m.role == GroupRole.MEMBER)
        },
        onBack = onBack,
        onPicked = { picked ->
            val removed = applyToPicked(context, picked) { UserRepository.removeGroupMember(groupId, it) }
            if (removed.isNotEmpty()) {
                Toast.makeText(context, "已移出${removed.size}人", Toast.LENGTH_SHORT).show()
                onConfirm(removed)
            }
        }
    )
}
