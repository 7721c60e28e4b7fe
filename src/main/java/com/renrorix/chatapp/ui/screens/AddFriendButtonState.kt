/*
 * Add-friend button states; only Rejected carries data, its remaining hours.
 */
package com.renrorix.chatapp.ui.screens

sealed class AddFriendButtonState {
    object CanAdd : AddFriendButtonState()
    data class Rejected(val remainingHours: Long) : AddFriendButtonState()
    object AlreadyApplied : AddFriendButtonState()
}
