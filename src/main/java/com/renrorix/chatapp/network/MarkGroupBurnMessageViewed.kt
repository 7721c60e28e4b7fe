/*
 * Marks a group burn-after-reading message as viewed; the request runs on the IO dispatcher and
 * its reply is reduced to Result.Success or a Result.Error carrying a message.
 */
package com.renrorix.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.markGroupBurnMessageViewedAction(messageId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markGroupBurnMessageViewed(messageId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    val errorMsg = body?.error ?: body?.message ?: "操作失败"
                    Result.Error(errorMsg)
                }
            } else {
                // Reading the error body consumes it, so it is read once here and passed to
                // parseError as a string, which may be null.
                val errorBody = response.errorBody()?.string()
                val errorMsg = parseError(errorBody) ?: "操作失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
