/*
 * Reports a chat as read to the backend on the IO dispatcher; success needs both a 2xx status and
 * a body code of 200, while every other outcome becomes Result.Error with a message.
 */
package com.renrorix.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.markChatReadAction(chatId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markChatRead(chatId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    // Fallback order for a 2xx reply with a bad code: the body's error field, then
                    // its message field, then fixed text.
                    val errorMsg = body?.error ?: body?.message ?: "操作失败"
                    Result.Error(errorMsg)
                }
            } else {
                // 解析后端返回的错误体
                val errorBody = response.errorBody()?.string()
                val errorMsg = parseError(errorBody)
                    ?: "操作失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
