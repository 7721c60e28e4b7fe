package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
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
private class GroupListItem(
    private val items: List<GroupConversationDTO>,
    private val localGroupMap: MutableState<Map<String, LocalGroupChat>>,
    private val onNavigateToGroupManage: (String) -> Unit,
    private val showOwnedGroupsSheet: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must be within items, or this throws.
        val group = items[index]
        // Reading the state's value during composition recomposes on map changes. A group with no
        // local record leaves both member lists empty.
        val localGroup = localGroupMap.value[group.id]
        // Comma-separated with blank entries dropped, so "a,,b" yields [a, b].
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
