/*
 * Fills three caller-owned states for the owned-group list. It first reads the cached local group
 * chats and keys them by group id, then fetches every group and keeps the ones owned by the
 * current user, and then ends loading. The local read and the network call both suspend, so it
 * must run in a coroutine.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalGroupChat
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.GroupConversationDTO

/** 加载本地群聊缓存，并从全部群列表中筛出当前用户创建的群 */
internal suspend fun loadOwnedGroups(
    context: Context,
    localGroupMap: MutableState<Map<String, LocalGroupChat>>,
    ownedGroups: MutableState<List<GroupConversationDTO>>,
    ownedGroupsLoading: MutableState<Boolean>
) {
    val localGroups = LocalMessageRepository.getInstance(context).getAllLocalGroupChats()
    // associateBy keeps the last chat when two share a groupId.
    val localGroupsMap = localGroups.associateBy { it.groupId }
    localGroupMap.value = localGroupsMap
    when (val listResult = UserRepository.listAllGroups()) {
        is Result.Success -> {
            val currentUserId = SessionManager.getUserId() ?: ""
            ownedGroups.value = listResult.data.filter { it.owner_id == currentUserId }
        }
        is Result.Error -> {
            // A failed fetch empties the list instead of keeping the old one and drops the error
            // details.
            ownedGroups.value = emptyList()
        }
    }
    // Both result branches reach this line, but an exception thrown by either call skips it and
    // leaves the flag unchanged.
    ownedGroupsLoading.value = false
}
