/*
 * Clears one private chat's history by sending its chatId in a ClearChatReq on the IO dispatcher.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.ClearChatReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清空单聊聊天记录。
 */
suspend fun UserRepository.clearChatMessagesAction(chatId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val request = ClearChatReq(chatId)
        val response = api.clearChatMessages(request)
        if (response.isSuccessful) {
            // HTTP success is not enough: only body code 200 counts, otherwise the body's error or
            // message, or the default text, is returned.
            val code = response.body()?.code
            if (code == 200) Result.Success(Unit) else Result.Error(response.body()?.error ?: response.body()?.message ?: "清空失败")
        } else {
            Result.Error(parseError(response.errorBody()?.string()) ?: "清空失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
