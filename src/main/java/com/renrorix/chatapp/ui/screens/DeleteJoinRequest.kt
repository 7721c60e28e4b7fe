/*
 * Deletes a group join request as a click callback: a coroutine calls the repository, then on
 * success removes the item from the shared list state and calls onRequestProcessed; on error it
 * only shows a toast.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteJoinRequest(private val scope: CoroutineScope, private val item: NewFriendItem, private val onRequestProcessed: () -> Unit, private val context: Context, private val itemsState: MutableState<List<NewFriendItem>>) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // The cast throws unless the item is a JoinRequest.
            val requestId = (item as NewFriendItem.JoinRequest).data.id
            val result = UserRepository.deleteGroupJoinRequest(requestId)
            when (result) {
                is Result.Success -> {
                    // Drops every entry with this id from the shared list.
                    itemsState.value = itemsState.value.filter { 
                        it.id != item.id 
                    }
                    onRequestProcessed()
                }
                is Result.Error -> {
                    Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
