/*
 * Deletes a chat by id on the IO dispatcher, then checks the body's own code before reporting the
 * outcome as a Result.
 */
package com.renrorix.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.deleteChatAction(chatId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteChat(chatId)
        if (response.isSuccessful) {
            // A 2xx reply still fails unless the body's code is 200, and a null body also counts
            // as a failure.
            if (response.body()?.code == 200) {
                Result.Success(Unit)
            } else {
                val error = response.body()?.error
                    ?: response.body()?.message
                    ?: "删除失败"
                Result.Error(error)
            }
        } else {
            val error = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(error)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
