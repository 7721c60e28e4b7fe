/*
 * Marks a group join request as read through the backend on the IO dispatcher, returning
 * Result.Success only when the HTTP call succeeds and the body reports code 200.
 */
package com.renrorix.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.markGroupJoinRequestReadAction(requestId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markGroupJoinRequestRead(requestId)
            if (response.isSuccessful) {
                val body = response.body()
                // For example, a 200 HTTP reply whose body has code 400 still ends as Result.Error
                // with the body's error or message text.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    val errorMsg = body?.error ?: body?.message ?: "标记失败"
                    Result.Error(errorMsg)
                }
            } else {
                val errorBody = response.errorBody()?.string()
                val errorMsg = parseError(errorBody) ?: "标记失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
