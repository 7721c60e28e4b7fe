/*
 * Toggles a chat's mute flag. If the caller's chatId state is empty, it first resolves the id from
 * the server. It then asks the server to set the mute flag. Only when the server accepts does it
 * update the caller's mute state, copy the flag to the local chat store and show a toast. The
 * chatId, isMuted and isPinned states belong to the caller, so an id resolved here stays cached
 * for later calls.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** 切换消息免打扰 */
suspend fun muteChat(friend: User, target: Boolean, context: Context, chatId: MutableState<String>, isMuted: MutableState<Boolean>, isPinned: MutableState<Boolean>) {
    // 确保有 chatId
    if (chatId.value.isEmpty()) {
        // A failed lookup leaves chatId empty and shows its message. The check below then skips
        // the server call.
        when (val chatResult = UserRepository.getOrCreateChat(friend.id)) {
            is com.renrorix.chatapp.network.Result.Success -> chatId.value = chatResult.data
            is com.renrorix.chatapp.network.Result.Error -> Toast.makeText(context, chatResult.message, Toast.LENGTH_SHORT).show()
        }
    }
    if (chatId.value.isNotEmpty()) {
        when (val muteResult = UserRepository.setChatMute(chatId.value, target)) {
            is com.renrorix.chatapp.network.Result.Success -> {
                isMuted.value = target
                // 保存本地
                val localRepo = LocalMessageRepository.getInstance(context)
                // NonCancellable means cancelling the caller's coroutine does not stop the local
                // save once the server has accepted the change.
                withContext(NonCancellable) {
                    setLocalChatMute(localRepo, friend, target,chatId,isPinned)
                }
                Toast.makeText(context, if (target) "已开启消息免打扰" else "已关闭消息免打扰", Toast.LENGTH_SHORT).show()
            }
            is com.renrorix.chatapp.network.Result.Error -> {
                Toast.makeText(context, muteResult.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
