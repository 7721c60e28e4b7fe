/*
 * Provides the content for the group detail route. It reads the group id from the back-stack
 * arguments and connects the callbacks of GroupChatDetailScreen to two kinds of work: navigation
 * calls, and edits to shared in-memory data. Edits to members, the announcement and the title
 * replace the matching entry in mockGroupChats with a changed copy. Title and mute changes also
 * put a new list into groupConvoListState. A title change is also saved through
 * LocalMessageRepository on the injected scope, and then homeRefreshKeyState is increased.
 */
package com.renrorix.chatapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.GroupChatConversation
import com.renrorix.chatapp.data.GroupMember
import com.renrorix.chatapp.data.GroupRole
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.mockGroupChats
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.ui.screens.GroupChatDetailScreen
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class implements a two-argument composable function type, so an instance can be used as any
 * content lambda of that shape. The states passed to the constructor are shared with whoever
 * created it.
 */
class GroupDetailDestination(
    private val navController: NavHostController,
    private val context: Context,
    private val scope: CoroutineScope,
    private val groupConvoListState: MutableState<List<GroupChatConversation>>,
    private val homeRefreshKeyState: MutableState<Int>
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // If the groupId argument is missing, the method returns and nothing is drawn for this
        // entry.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        // When there is no session user, an empty string is passed on as the current user id.
        val currentUserId = SessionManager.getUserId() ?: ""
        // Callbacks wrapped in remember(groupId) keep the same lambda across recompositions until
        // groupId changes. The other callbacks are created again on each composition.
        GroupChatDetailScreen(
            groupId = groupId,
            currentUserId = currentUserId,
            onBackClick = { navController.popBackStack() },
            onMemberClick = { userId -> navController.navigate("friend_detail/$userId") },
            onAddMember = remember(groupId) { { user ->
                val gcIdx = mockGroupChats.indexOfFirst { it.id == groupId }
                // indexOfFirst returns -1 for a group id it does not find, so the edit is skipped.
                if (gcIdx >= 0) {
                    val chat = mockGroupChats[gcIdx]
                    // Adding a user who is already a member does nothing, which keeps the member
                    // list free of duplicates.
                    if (chat.members.none { it.user.id == user.id }) {
                        val newMember = GroupMember(user = user, role = GroupRole.MEMBER)
                        mockGroupChats[gcIdx] = chat.copy(members = chat.members + newMember)
                    }
                }
            } },
            onRemoveMember = remember(groupId) { { memberId ->
                val gcIdx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (gcIdx >= 0) {
                    val chat = mockGroupChats[gcIdx]
                    // A removed id is also dropped from admins, so it does not stay an admin after
                    // leaving the member list.
                    mockGroupChats[gcIdx] = chat.copy(
                        members = chat.members.filter { it.user.id != memberId },
                        admins = chat.admins.filter { it != memberId }
                    )
                }
            } },
            onShowAllMembersClick = {
                navController.navigate("group_member_list/$groupId")
            },
            onEditTitleClick = { newName ->
                // 统一更新：mockGroupChats（内存）
                val gcIdx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (gcIdx >= 0) {
                    mockGroupChats[gcIdx] = mockGroupChats[gcIdx].copy(name = newName)
                }
                // 统一更新：groupConvoListState（内存）
                val cvIdx = groupConvoListState.value.indexOfFirst { it.groupChat.id == groupId }
                if (cvIdx >= 0) {
                    val conv = groupConvoListState.value[cvIdx]
                    val updated = groupConvoListState.value.toMutableList()
                    updated[cvIdx] = conv.copy(groupChat = conv.groupChat.copy(name = newName))
                    // A new list is assigned, so the state reference changes and readers of
                    // groupConvoListState recompose.
                    groupConvoListState.value = updated
                }
                // 统一更新：LocalMessageRepository（本地持久化）
                val repo = LocalMessageRepository.getInstance(context)
                scope.launch {
                    // The indices found above are reused here. An index of -1 gives null through
                    // getOrNull, so lookups for a missing group return null without throwing.
                    val gc = mockGroupChats.getOrNull(gcIdx)
                    val cv = groupConvoListState.value.getOrNull(cvIdx)
                    // The member count comes from the member list in mockGroupChats first, then
                    // from the conversation's memberCount, then 0. For example, a group found only
                    // in the conversation list with memberCount 5 is saved with 5.
                    val memberCount = gc?.members?.size ?: cv?.groupChat?.memberCount ?: 0
                    val remark = gc?.remark ?: cv?.groupChat?.remark ?: ""
                    repo.updateGroupChatInfo(groupId, newName, memberCount, remark)
                    // The refresh key is increased only after the repository call returns, so a
                    // refresh that follows sees the saved name.
                    homeRefreshKeyState.value++
                }
            },
            onEditNoticeClick = remember(groupId) { { newAnnouncement ->
                val gcIdx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (gcIdx >= 0) {
                    // The announcement is changed only in mockGroupChats. Nothing is sent to the
                    // repository.
                    mockGroupChats[gcIdx] = mockGroupChats[gcIdx].copy(announcement = newAnnouncement)
                }
            } },
            onAddBtnClick = { gId, existingMemberIds ->
                val idsParam = existingMemberIds.joinToString(",")
                // memberIds goes as a query argument, so an empty list still matches the route.
                navController.navigate("select_friend_for_invite/$gId?memberIds=$idsParam")
            },
            onRemoveBtnClick = {
                navController.navigate("select_member_for_remove/$groupId")
            },
            onTransferOwnerClick = {
                navController.navigate("select_new_owner/$groupId")
            },
            onGroupManageClick = { isOwner, verifyJoin ->
                navController.navigate("group_manage/$groupId?isOwner=$isOwner&isVerifyJoin=$verifyJoin")
            },
            onEditRemarkClick = {
                navController.navigate("edit_group_remark/$groupId")
            },
            onMuteToggle = remember(groupId) { { muted ->
                val cvIdx = groupConvoListState.value.indexOfFirst { it.groupChat.id == groupId }
                if (cvIdx >= 0) {
                    val conv = groupConvoListState.value[cvIdx]
                    val updated = groupConvoListState.value.toMutableList()
                    updated[cvIdx] = conv.copy(isMuted = muted)
                    groupConvoListState.value = updated
                }
                // The refresh key is increased even when no conversation matched groupId.
                homeRefreshKeyState.value++
            } },
            onEditNoticeNavClick = {
                navController.navigate("edit_group_announcement/$groupId")
            },
            onComplaintClick = {
                navController.navigate("complaint?type=群聊&id=${URLEncoder.encode(groupId, "UTF-8")}")
            }
        )
    }
}
