/*
 * Sends a friend request for the selected user through UserRepository and writes the outcome into
 * the caller's state. sending is set to true before the call and back to false after. sendResult
 * receives the reply or error text, and on success the user's id goes into friendIds or
 * sentRequestIds. The dialogs and the selection change only on success or on a membership error.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.NearbyUserDTO

suspend fun sendFriendRequestAction(
    friendIds: MutableSet<String>,
    sentRequestIds: MutableSet<String>,
    sending: MutableState<Boolean>,
    selectedUser: MutableState<NearbyUserDTO?>,
    requestMessage: MutableState<String>,
    sendResult: MutableState<String>,
    showGreetDialog: MutableState<Boolean>,
    showMemberDialog: MutableState<Boolean>
) {
    sending.value = true
    // selectedUser must be set before this is called, since !! throws on null.
    val user = selectedUser.value!!
    when (val result = UserRepository.sendFriendRequest(
        user.id,
        requestMessage.value,
        "nearby"
    )) {
        is Result.Success -> {
            sendResult.value = result.data
            // The reply tells whether the user was added as a friend directly or a request is pending
            if (result.data.contains("已添加为好友")) {
                friendIds.add(user.id)
            } else {
                sentRequestIds.add(user.id)
            }
            showGreetDialog.value = false
            selectedUser.value = null
        }
        is Result.Error -> {
            sendResult.value = result.message
            // A membership-related error switches to the membership dialog
            if (result.message.contains("会员")) {
                showGreetDialog.value = false
                selectedUser.value = null
                showMemberDialog.value = true
            }
        }
    }
    sending.value = false
}
