/*
 * Clears a group chat's history by wrapping groupId in a ClearGroupReq and sending it on the IO
 * dispatcher.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.ClearGroupReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清空群聊聊天记录。
 */
suspend fun UserRepository.clearGroupChatMessagesAction(groupId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val request = ClearGroupReq(groupId)
        val response = api.clearGroupChatMessages(request)
        if (response.isSuccessful) {
            val code = response.body()?.code
            if (code == 200) Result.Success(Unit) else Result.Error(response.body()?.error ?: response.body()?.message ?: "清空失败")
        } else {
            // For a non-2xx status the raw error body goes to parseError, and when that yields
            // null the default text is used.
            Result.Error(parseError(response.errorBody()?.string()) ?: "清空失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
