/*
 * Takes the checkbox's new value and adds the friend when it is true and removes them when it is
 * false. The same 499-member cap applies.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renrorix.chatapp.network.dto.FriendDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToggleMemberBoolAction(
    private val selectedMembers: SnapshotStateList<FriendDTO>,
    private val user: FriendDTO,
    private val scope: CoroutineScope,
    private val errorMsg: MutableState<String>
) :  (Boolean) -> Unit {

    override fun invoke(isChecked: Boolean) {
        if (isChecked) {
            if (selectedMembers.size < 499) {
                selectedMembers.add(user)
            } else {
                // Adding is refused at 499, and the error is set from a coroutine on the supplied
                // scope.
                scope.launch { errorMsg.value = "群成员数量不能超过500人（含群主）" }
            }
        } else {
            selectedMembers.removeAll { it.id == user.id }
        }
    }
}
