/*
 * Joins a group through UserRepository and reports the outcome with a Toast. On an immediate join,
 * it reloads the full group detail by forwarding every state holder to loadGroupDetail. Because it
 * suspends and shows Toasts, it must run in a coroutine that resumes on a thread with a Looper,
 * normally the main thread.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.GroupMember
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

suspend fun joinGroupAndLoadDetail(
    groupId: String,
    context: Context,
    groupName: MutableState<String>,
    announcement: MutableState<String>,
    memberCount: MutableState<Int>,
    isPinned: MutableState<Boolean>,
    isMuted: MutableState<Boolean>,
    groupRemark: MutableState<String>,
    members: MutableState<List<GroupMember>>,
    currentUserId: String,
    isMember: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    isAdmin: MutableState<Boolean>,
    currentGroup: MutableState<GroupChat?>,
    isVerifyJoin: MutableState<Boolean>,
    detailLoaded: MutableState<Boolean>,
    friendRemarks: MutableState<Map<String, String>>
) {
    // The result decides the follow-up: success may trigger a reload, while an error only shows a
    // message.
    when (val result = UserRepository.joinGroup(groupId)) {
        is Result.Success -> {
            // Groups requiring verification only register a join request; details are reloaded once actually joined
            if (result.data.is_verify_join) {
                // No state holder is written here; isMember and isVerifyJoin keep their previous
                // values until a later load.
                Toast.makeText(context, "已申请加入群聊，等待管理员审核", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "已加入群聊", Toast.LENGTH_SHORT).show()
                // This function writes no state itself; it passes all holders and currentUserId
                // unchanged so that loadGroupDetail can update the screen.
                loadGroupDetail(groupId, context, groupName, announcement, memberCount, isPinned, isMuted, groupRemark, members, currentUserId, isMember, isOwner, isAdmin, currentGroup, isVerifyJoin, detailLoaded, friendRemarks)
            }
        }
        is Result.Error -> {
            // The repository's error message is shown as is, and no state is changed, so the
            // screen stays as it was before the join attempt.
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }
}
