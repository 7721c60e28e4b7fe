/*
 * Turns a tap on a nearby user into a friend-request attempt, and is typed as a plain () -> Unit
 * so it can be passed as a click callback. The two id sets act as a gate. The five MutableState
 * holders are handed unchanged to attemptAddFriend, together with nearbyUser.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.dto.NearbyUserDTO

internal class AddFriendConfirmHandler(
    private val friendIds: Set<String>,
    private val nearbyUser: NearbyUserDTO,
    private val sentRequestIds: Set<String>,
    private val nearbyMemberOnly: MutableState<Boolean>,
    private val showMemberDialog: MutableState<Boolean>,
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val requestMessage: MutableState<String>,
    private val showGreetDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Does nothing when nearbyUser.id is already in friendIds or in sentRequestIds. For example,
     * an id found only in sentRequestIds makes the tap a no-op, so no second request attempt
     * starts.
     */
    override fun invoke() {
        if (!friendIds.contains(nearbyUser.id) && !sentRequestIds.contains(nearbyUser.id)) {
            attemptAddFriend(
                nearbyMemberOnly = nearbyMemberOnly,
                showMemberDialog = showMemberDialog,
                selectedUser = selectedUser,
                requestMessage = requestMessage,
                showGreetDialog = showGreetDialog,
                nearbyUser = nearbyUser
            )
        }
    }
}
