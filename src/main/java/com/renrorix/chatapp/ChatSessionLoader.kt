/*
 * Loads a chat partner's profile and resolves the chat id to use with them, reporting progress,
 * errors and results through Compose MutableState holders passed in by the caller. It fetches the
 * user by friendId and maps the DTO to a User. Only when that succeeds does it get or create the
 * chat and cache a LocalChat row locally. isLoading is raised first, and the user, chat id and
 * lowered flag are written together at the end.
 */
package com.renrorix.chatapp

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalChat
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

suspend fun loadChatSession(
    friendId: String,
    context: Context,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    userInfo: MutableState<User?>,
    resolvedChatId: MutableState<String>
) {
    // Clearing errorMsg here drops the message from an earlier call before the new fetch starts.
    isLoading.value = true
    errorMsg.value = ""
    var user: User? = null
    var resolvedId: String? = null

    // 1. 获取用户信息
    val userResult = UserRepository.getUserById(friendId)
    // Any Result that is neither Success nor Error leaves user null and errorMsg empty.
    if (userResult is Result.Success) {
        val userDTO = userResult.data
        user = User(
            id = userDTO.id,
            name = userDTO.name,
            avatar = userDTO.avatar,
            status = userDTO.status,
            signature = userDTO.signature,
            age = userDTO.age,
            gender = userDTO.gender,
            phone = userDTO.phone,
            region = userDTO.region
        )
    } else if (userResult is Result.Error) {
        errorMsg.value = "获取用户信息失败: ${userResult.message}"
    }

    // A failed user lookup skips the session step entirely, so resolvedChatId ends as "".
    if (user != null) {
        // 2. 查找或创建会话，并同步到本地缓存
        val sessionResult = UserRepository.getOrCreateChat(user.id)
        if (sessionResult is Result.Success) {
            resolvedId = sessionResult.data
            // An empty id is not cached locally, but it is still published as "".
            if (resolvedId.isNotEmpty()) {
                val messageRepo = LocalMessageRepository.getInstance(context)
                val chat = LocalChat(
                    chatId = resolvedId,
                    targetId = user.id,
                    targetName = user.name,
                    targetAvatar = user.avatar,
                    lastMessage = "",
                    lastTime = ""
                )
                // The cached row starts with blank lastMessage and lastTime.
                messageRepo.ensureChatExists(chat)
            }
        } else if (sessionResult is Result.Error) {
            errorMsg.value = "创建会话失败: ${sessionResult.message}"
        }
    }

    // These writes come just before isLoading turns false, so observers see the final user and
    // chat id when loading ends.
    userInfo.value = user
    resolvedChatId.value = resolvedId ?: ""
    isLoading.value = false
}
