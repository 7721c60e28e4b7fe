/*
 * Marks a friend request as read via the backend with the same two-level check, HTTP status first
 * and then body code, and uses its own fallback failure text.
 */
package com.renrorix.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.markFriendRequestReadAction(requestId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markFriendRequestRead(requestId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    val errorMsg = body?.error ?: body?.message ?: "标记失败"
                    Result.Error(errorMsg)
                }
            } else {
                // 解析后端返回的错误体
                val errorBody = response.errorBody()?.string()
                // When there is no error body or parseError yields null, the fixed fallback text
                // is used, so this branch never produces a null message.
                val errorMsg = parseError(errorBody)
                    ?: "标记失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
