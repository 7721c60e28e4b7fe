/*
 * Opens a group join request and marks it read on first view: markGroupJoinRequestRead is launched
 * without being awaited, the shared list is rewritten immediately, and onViewJoinRequest receives
 * the request data as JSON on every tap, already read or not.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ViewJoinRequestClick(
        private val item: NewFriendItem,
        private val scope: CoroutineScope,
        private val onRequestProcessed: () -> Unit,
        private val onViewJoinRequest: (String) -> Unit,
        private val items: MutableState<List<NewFriendItem>>
) : () -> Unit {
    override fun invoke() {
        // item must be a NewFriendItem.JoinRequest, or the cast throws before anything else runs;
        // an already-read request skips straight to the callback.
        if (!(item as NewFriendItem.JoinRequest).data.is_read) {
            scope.launch {
                UserRepository.markGroupJoinRequestRead(
                        (item).data.id
                )
            }
            val currentList = items.value
            items.value =
                    currentList.map {
                        if (it.id == (item).id && it is NewFriendItem.JoinRequest) {
                            it.copy(it.data.copy(is_read = true))
                        } else {
                            it
                        }
                    }
            onRequestProcessed()
        }
        // The join request is handed on as JSON
        onViewJoinRequest(Gson().toJson(item.data))
    }
}
