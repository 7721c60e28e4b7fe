package com.renrorix.chatapp.ui.screens

import com.google.gson.Gson
import com.renrorix.chatapp.network.UserRepository
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ViewFriendRequestClick(
        private val item: NewFriendItem,
        private val scope: CoroutineScope,
        private val onRequestProcessed: () -> Unit,
        private val onViewRequest: (String) -> Unit,
        private val items: MutableState<List<NewFriendItem>>
) : () -> Unit {
    /**
     * item must be a NewFriendItem.Friend. An unread request is marked read on the server (not
     * awaited) and flipped to read in the local list at once, then the request is handed on as JSON.
     */
    override fun invoke() {
        if (!(item as NewFriendItem.Friend).data.is_read) {
            scope.launch {
                UserRepository.markFriendRequestRead(
                        (item).data.id
                )
            }
            val currentList = items.value
            items.value =
                    currentList.map {
                        if (it.id == (item).id && it is NewFriendItem.Friend) {
                            it.copy(it.data.copy(is_read = true))
                        } else {
                            it
                        }
                    }
            onRequestProcessed()
        }
        // 好友申请以 JSON 形式传给详情页
        onViewRequest(Gson().toJson(item.data))
    }
}
