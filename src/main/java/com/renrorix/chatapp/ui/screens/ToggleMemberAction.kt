/*
 * Adds or removes one friend in the selection when called with no arguments. The direction comes
 * from the isSelected value captured at construction, not from the current list contents.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renrorix.chatapp.network.dto.FriendDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToggleMemberAction(
    private val isSelected: Boolean,
    private val selectedMembers: SnapshotStateList<FriendDTO>,
    private val user: FriendDTO,
    private val scope: CoroutineScope,
    private val errorMsg: MutableState<String>
) :  () -> Unit {

    override fun invoke() {
        if (isSelected) {
            selectedMembers.removeAll { it.id == user.id }
        } else {
            // The limit of 499 leaves room for the group owner within 500, so a list holding 498
            // accepts one more and a list holding 499 shows the error.
            if (selectedMembers.size < 499) {
                selectedMembers.add(user)
            } else {
                scope.launch {
                    errorMsg.value =
                        "群成员数量不能超过500人（含群主）"
                }
            }
        }
    }
}
