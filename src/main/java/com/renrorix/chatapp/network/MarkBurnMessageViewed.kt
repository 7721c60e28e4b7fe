/*
 * Marks one burn-after-reading message as viewed on the backend, running on the IO dispatcher and
 * turning HTTP failures, non-200 body codes and thrown exceptions into a Result.
 */
package com.renrorix.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 标记阅后即焚消息已查看
 */
suspend fun UserRepository.markBurnMessageViewedAction(messageId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markBurnMessageViewed(messageId)
            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx status alone is not success: the body's own code must also be 200, and a
                // null body fails this check.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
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
