/*
 * Opens a group invitation and marks it read the first time: the server call is launched and not
 * awaited, the shared list is updated at once whatever that call returns, and
 * onViewGroupInvitation gets the data as JSON on every tap.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ViewGroupInvitationClick(
        private val item: NewFriendItem,
        private val scope: CoroutineScope,
        private val onRequestProcessed: () -> Unit,
        private val onViewGroupInvitation: (String) -> Unit,
        private val items: MutableState<List<NewFriendItem>>
) : () -> Unit {
    override fun invoke() {
        if (!(item as NewFriendItem.Group).data.is_read) {
            scope.launch {
                UserRepository.markGroupInvitationRead(
                        (item).data.id
                )
            }
            val currentList = items.value
            items.value =
                    currentList.map {
                        // Only the Group entry with a matching id flips; for example, a Friend and
                        // a Group both with id 5 leave the Friend untouched.
                        if (it.id == (item).id && it is NewFriendItem.Group) {
                            it.copy(it.data.copy(is_read = true))
                        } else {
                            it
                        }
                    }
            onRequestProcessed()
        }
        // The invitation is handed on as JSON
        onViewGroupInvitation(Gson().toJson(item.data))
    }
}
