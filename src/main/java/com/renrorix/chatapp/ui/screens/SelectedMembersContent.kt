/*
 * Shows the selected friends as a count header above a horizontally scrolling row of avatars. Each
 * avatar has a close icon that removes that friend from the shared list. The list is a
 * SnapshotStateList, so the count and the row recompose together after a removal.
 * ToggleMemberAction and ToggleMemberBoolAction add to and remove from this same list.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.dto.FriendDTO

/**
 * Reads and changes the caller's list in place, so removals here are seen by every other holder of
 * that list.
 */
@Composable
fun SelectedMembersContent(
    selectedMembers: SnapshotStateList<FriendDTO>
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // The count comes from selectedMembers.size, so three selected friends give 已选 3 人.
        Text(
            text = "已选 ${selectedMembers.size} 人",
            fontSize = 14.sp,
            color = Color(0xFF999999),
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // 横向滚动显示已选成员头像
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Adds one avatar per list entry, in selection order.
            items(selectedMembers) { member ->
                val memberName = member.remark.ifEmpty { member.name }
                // The avatar is seeded from the name, not the remark, so editing a remark leaves
                // the generated avatar unchanged.
                val memberAvatarSeed = member.name

                Box(contentAlignment = Alignment.Center) {
                    AvatarWithAutoSeed(
                        url = member.avatar,
                        size = 44.dp,
                        description = "已选成员：$memberName",
                        nickname = memberAvatarSeed,
                        customBackgroundColor = Color.Unspecified
                    )
                    // 删除按钮
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "移除 $memberName",
                        tint = Color.White,
                        modifier = Modifier.clickable {
                            // Matches by id, so every entry with this friend's id is removed,
                            // including duplicates.
                            selectedMembers.removeAll { it.id == member.id }
                        }.align(Alignment.BottomCenter)
                    )
                }
            }
        }
    }
}
