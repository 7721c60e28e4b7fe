/*
 * Handles a tap that deletes a group invitation in the same way as the friend-request delete: the
 * removal call runs in a coroutine on the given scope, and the shared list is rewritten and
 * onRequestProcessed fired only on success.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteGroupInvitationClick(
    private val scope: CoroutineScope,
    private val item: NewFriendItem,
    private val onRequestProcessed: () -> Unit,
    private val context: Context,
    private val items: MutableState<List<NewFriendItem>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val id = (item as NewFriendItem.Group).data.id
            when (val result = UserRepository.deleteGroupInvitation(id)) {
                is Result.Success -> {
                    // 从本地列表中移除该项
                    val currentList = items.value
                    // Every entry whose id equals this item's id is dropped, whatever its subtype;
                    // on Error the list stays as it was.
                    val updatedList = currentList.filter { it.id != item.id }
                    items.value = updatedList
                    onRequestProcessed()
                }
                is Result.Error -> {
                    Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
