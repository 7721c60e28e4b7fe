/*
 * Renders one row of the user's group list, building a composite avatar from member avatars and
 * names kept in a local map keyed by group id. Tapping a row closes the owned-groups sheet and the
 * delete dialog, then navigates to that group's management page with its id. Content runs inside a
 * lazy list item scope and needs an index that is valid for items.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.ui.components.GroupAvatarView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renrorix.chatapp.data.local.entity.LocalGroupChat
import com.renrorix.chatapp.network.dto.GroupConversationDTO

// ========== LAZY COLUMN CONTENT ==========
internal class GroupListItem(
    private val items: List<GroupConversationDTO>,
    private val localGroupMap: MutableState<Map<String, LocalGroupChat>>,
    private val onNavigateToGroupManage: (String) -> Unit,
    private val showOwnedGroupsSheet: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if the index is outside items, so callers must pass indices from 0 until
        // items.size.
        val group = items[index]
        // Reads the map state during composition, so replacing the map recomposes the row. A group
        // that is missing locally gets no member data.
        val localGroup = localGroupMap.value[group.id]
        // Members are stored as comma-joined strings, and blank pieces are dropped, so "a,,b"
        // gives [a, b]. Avatars and names are split separately, so their lengths may differ.
        val memberAvatars = localGroup?.memberAvatars?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
        val memberNames = localGroup?.memberNames?.split(",")?.filter { it.isNotBlank() } ?: emptyList()

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = GroupClickAction(onNavigateToGroupManage, group, showOwnedGroupsSheet, showDeleteDialog)),
            shape = RoundedCornerShape(12.dp),
            color = Color.White
        ) {
            GroupMembersContent(memberAvatars, memberNames, group)
        }
    }
}

/** Closes the sheet (the delete dialog stays closed too), then opens the group's management page. */
private class GroupClickAction(
    private val onNavigateToGroupManage: (String) -> Unit,
    private val group: GroupConversationDTO,
    private val showOwnedGroupsSheet: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Both flags are cleared before navigating so the sheet and the dialog do not stay shown
        // over the management page.
        showOwnedGroupsSheet.value = false
        showDeleteDialog.value = false
        onNavigateToGroupManage(group.id)
    }
}

/** The group's avatar made of its members' avatars, its name and member count. */
@Composable
private fun GroupMembersContent(memberAvatars: List<String>, memberNames: List<String>, group: GroupConversationDTO) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        GroupAvatarView(memberAvatars = memberAvatars, memberNames = memberNames, groupName = group.name, size = 44)
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(text = group.name, fontSize = 15.sp)
            Text(text = "${group.member_count}人", fontSize = 12.sp, color = Color(0xFF888888))
        }
    }
}
