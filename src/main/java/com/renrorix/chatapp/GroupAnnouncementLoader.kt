/*
 * Fetches a group's detail and copies its announcement into the given state on success; any other
 * result leaves the state unchanged.
 */
package com.renrorix.chatapp

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

internal suspend fun loadGroupAnnouncement(groupId: String, currentAnnouncement: MutableState<String>) {
    when (val r = UserRepository.getGroupDetail(groupId)) {
        is Result.Success -> currentAnnouncement.value = r.data.announcement
        else -> { }
    }
}
