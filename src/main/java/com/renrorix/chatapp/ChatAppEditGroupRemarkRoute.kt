/*
 * Shows the remark editor for one group, pre-filled once with the remark fetched from the group
 * detail. On save, the new remark is first written into the shared mock list and into the
 * conversation list state, and then persisted to the local repository in a coroutine. After that
 * the home refresh key is bumped and the screen pops. The in-memory updates run before the launch,
 * so the name and member count passed to the repository come from entries that already carry the
 * new remark.
 */
package com.renrorix.chatapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.GroupChatConversation
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.mockGroupChats
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.ui.screens.EditGroupRemarkScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Route: edit the remark of the group given by the groupId argument. */
internal class ChatAppEditGroupRemarkRoute(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val groupConvoList: MutableState<List<GroupChatConversation>>,
    private val context: Context,
    private val homeRefreshKey: MutableState<Int>
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // With no groupId argument, the composable returns early and renders nothing.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        // Stays empty if the fetch below does not succeed, so the editor then opens blank.
        var currentRemark by remember { mutableStateOf("") }
        // Keyed on groupId, so the fetch runs once per group and not on every recomposition.
        LaunchedEffect(groupId) {
            when (val r = UserRepository.getGroupDetail(groupId)) {
                is Result.Success -> currentRemark = r.data.remark
                else -> { }
            }
        }
        EditGroupRemarkScreen(
            groupId = groupId,
            currentRemark = currentRemark,
            onBack = { navController.popBackStack() },
            onSave = { newRemark ->
                val mockIdx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (mockIdx >= 0) {
                    mockGroupChats[mockIdx] = mockGroupChats[mockIdx].copy(remark = newRemark)
                }
                val convIdx = groupConvoList.value.indexOfFirst { it.groupChat.id == groupId }
                if (convIdx >= 0) {
                    val old = groupConvoList.value[convIdx]
                    val newList = groupConvoList.value.toMutableList()
                    // The list is replaced with a copy rather than mutated in place, so observers
                    // of the MutableState see the change.
                    newList[convIdx] = old.copy(groupChat = old.groupChat.copy(remark = newRemark))
                    groupConvoList.value = newList
                }
                scope.launch {
                    // Name and member count are taken first from the mock entry, then from the
                    // conversation entry, else "" or 0. An index of -1 yields null through
                    // getOrNull, so a group missing from a list falls through to the next source.
                    LocalMessageRepository.getInstance(context).updateGroupChatInfo(
                        groupId,
                        mockGroupChats.getOrNull(mockIdx)?.name
                            ?: groupConvoList.value.getOrNull(convIdx)?.groupChat?.name ?: "",
                        mockGroupChats.getOrNull(mockIdx)?.members?.size
                            ?: groupConvoList.value.getOrNull(convIdx)?.groupChat?.memberCount ?: 0,
                        newRemark
                    )
                    // Incremented only after the repository write completes, so anything keyed on
                    // it reloads persisted data.
                    homeRefreshKey.value = homeRefreshKey.value + 1
                    // Navigation back waits for the save, unlike onBack, which pops immediately.
                    navController.popBackStack()
                }
            }
        )
    }
}
