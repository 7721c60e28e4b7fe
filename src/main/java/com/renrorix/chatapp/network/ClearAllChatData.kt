/*
 * Asks the server to clear all chat records on the IO dispatcher and reports the outcome as a
 * Result.
 */
package com.renrorix.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清理全部聊天数据（清理所有聊天记录）。
 */
suspend fun UserRepository.clearAllChatDataAction(): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.clearAllChatData()
        if (response.isSuccessful) {
            val code = response.body()?.code
            // Success needs body code 200; a 2xx reply with any other code, or none, is an error.
            if (code == 200) Result.Success(Unit) else Result.Error(response.body()?.error ?: response.body()?.message ?: "清理失败")
        } else {
            Result.Error(parseError(response.errorBody()?.string()) ?: "清理失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
