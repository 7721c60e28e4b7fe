/*
 * Renders two parts of the group chat detail screen: a member section and the body of a
 * confirmation dialog. The member section shows a header with the member count and a "view all"
 * link, followed by a member grid with add and remove entry points. The dialog body shows a title,
 * a message and cancel and confirm buttons. Neither class keeps state of its own; each reads
 * MutableState holders passed in by the caller and reports taps through callbacks. The caller
 * drives the dialog by filling its title, message and action and setting the shared visibility
 * flag, which both buttons clear.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.data.GroupMember

/**
 * Every MutableState here is owned by the caller, and it is read through .value during
 * composition, so any change the caller makes to members, isAdmin or friendRemarks recomposes this
 * section.
 */
class GroupChatDetailColumnContent(
    private val onMemberClick: (String) -> Unit,
    private val onNavigateToAddMember: (String, List<String>) -> Unit,
    private val groupId: String,
    private val onNavigateToRemoveMember: () -> Unit,
    private val onViewAllMembers: () -> Unit,
    private val members: MutableState<List<GroupMember>>,
    private val isAdmin: MutableState<Boolean>,
    private val friendRemarks: MutableState<Map<String, String>>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count is taken from the same members list that feeds the grid, so the header
                // and grid never disagree; an empty list shows 0.
                Text(
                    "群成员 (${members.value.size}人)",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // Only this text is clickable, not the whole header row, and the tap reaches
                // onViewAllMembers with no arguments.
                Text(
                    "查看所有成员>",
                    fontSize = 13.sp,
                    color = Color(0xFF07C160),
                    modifier = Modifier.clickable(onClick = onViewAllMembers)
                )
            }
            // The grid receives plain snapshot values, while the add lambda reads members.value
            // only when tapped, so it sends the current ids; for example, three members send a
            // three-element list of user.id values along with groupId.
            MemberGrid(
                members = members.value,
                isAdmin = isAdmin.value,
                onMemberClick = onMemberClick,
                onAddMemberClick = {
                    onNavigateToAddMember(groupId, members.value.map { it.user.id })
                },
                onRemoveMemberClick = {
                    onNavigateToRemoveMember()
                },
                friendRemarks = friendRemarks.value
            )
        }
    }
}


/**
 * The content reads all four states at composition, so the caller must set title, message and
 * action before setting showConfirmDialog to true, or the dialog will show stale values.
 */
internal class GroupChatDetailConfirmDialogContent(
    private val confirmTitle: MutableState<String>,
    private val confirmMessage: MutableState<String>,
    private val showConfirmDialog: MutableState<Boolean>,
    private val confirmAction: MutableState<() -> Unit>,
) {
    // 弹窗
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(confirmTitle.value, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.Black)
            Spacer(modifier = Modifier.height(12.dp))
            Text(confirmMessage.value, fontSize = 14.sp, color = Color(0xFF666666), lineHeight = 20.sp)
            Spacer(modifier = Modifier.height(20.dp))
            // Both buttons carry weight 1f, so they split the width equally after the 12dp gap; in
            // a 300dp row, each is (300 - 12) / 2 = 144dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Cancel only hides the dialog and never runs confirmAction.
                Surface(
                    onClick = { showConfirmDialog.value = false },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(22.dp),
                    color = Color(0xFFF5F5F5),
                    content = { Text("取消", fontSize = 15.sp, color = Color.Black) }
                )
                // The flag is cleared before the action runs, so an action that sets
                // showConfirmDialog back to true, for example to chain another confirmation,
                // leaves the dialog open.
                Surface(
                    onClick = {
                        showConfirmDialog.value = false
                        confirmAction.value()
                    },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(22.dp),
                    color = Color(0xFFFF3B30),
                    content = { Text("确定", fontSize = 15.sp, color = Color.White) }
                )
            }
        }
    }
}
