/*
 * Sends a friend request whose greeting is built from the session's name, then updates the
 * caller's screen state from the reply. A success reply containing the added-as-friend text marks
 * the user as a friend and fetches the chat id. Any other success reply sets the button to already
 * applied.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository

// 发送好友申请
suspend fun sendFriendRequest(friend: User, source: String, context: Context, isFriendLocal: MutableState<Boolean>, chatId: MutableState<String>, addFriendState: MutableState<AddFriendButtonState>, sending: MutableState<Boolean>) {
    // If the session has no name, the greeting is just the bare prefix.
    val reason = "你好，我是${SessionManager.getName() ?: ""}"
    when (val result = UserRepository.sendFriendRequest(friend.id, reason, source)) {
        is com.renrorix.chatapp.network.Result.Success -> {
            val message = result.data
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            if (message.contains("已添加为好友")) {
                isFriendLocal.value = true
                // 获取 chatId
                when (val chatResult = UserRepository.getOrCreateChat(friend.id)) {
                    is com.renrorix.chatapp.network.Result.Success -> {
                        chatId.value = chatResult.data
                    }
                    else -> {}
                }
            } else {
                addFriendState.value = AddFriendButtonState.AlreadyApplied
            }
        }
        is com.renrorix.chatapp.network.Result.Error -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }
    // Cleared after every outcome, whether success or error.
    sending.value = false
}
