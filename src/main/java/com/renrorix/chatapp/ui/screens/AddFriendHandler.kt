/*
 * Uses the same gate-then-delegate logic as AddFriendConfirmHandler, with identical fields.
 * Invoking it forwards the shared dialog, selection and message states to attemptAddFriend for
 * nearbyUser.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.dto.NearbyUserDTO

internal class AddFriendHandler(
    private val friendIds: Set<String>,
    private val nearbyUser: NearbyUserDTO,
    private val sentRequestIds: Set<String>,
    private val nearbyMemberOnly: MutableState<Boolean>,
    private val showMemberDialog: MutableState<Boolean>,
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val requestMessage: MutableState<String>,
    private val showGreetDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The id must be absent from both sets. So when friendIds and sentRequestIds are both
        // empty, every tap reaches attemptAddFriend.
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
