/*
 * Passes every group detail state holder, the group id and the current user id straight to
 * loadGroupDetail. As a suspend function, it must run inside a coroutine.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.GroupMember
import kotlinx.coroutines.CoroutineScope

/**
 * Arguments are passed by position, and seven of the Boolean states share one type, so swapping
 * two of them would still compile.
 */
internal suspend fun CoroutineScope.observeGroupDetail(groupId: String, context: Context, groupName: MutableState<String>, announcement: MutableState<String>, memberCount: MutableState<Int>, isPinned: MutableState<Boolean>, isMuted: MutableState<Boolean>, groupRemark: MutableState<String>, members: MutableState<List<GroupMember>>, currentUserId: String, isMember: MutableState<Boolean>, isOwner: MutableState<Boolean>, isAdmin: MutableState<Boolean>, currentGroup: MutableState<GroupChat?>, isVerifyJoin: MutableState<Boolean>, detailLoaded: MutableState<Boolean>, friendRemarks: MutableState<Map<String, String>>) {
    loadGroupDetail(groupId, context, groupName, announcement, memberCount, isPinned, isMuted, groupRemark, members, currentUserId, isMember, isOwner, isAdmin, currentGroup, isVerifyJoin, detailLoaded, friendRemarks);
}
