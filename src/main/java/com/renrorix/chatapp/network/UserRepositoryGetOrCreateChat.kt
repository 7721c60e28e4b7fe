/*
 * Resolves a one-to-one chat with targetId through a single API call and returns only the chat id
 * string, turning HTTP, payload and exception failures into Error results.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.GetOrCreateChatReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取或创建单聊对话，返回 chatId
 */
internal suspend fun UserRepository.getOrCreateChatAction(targetId: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = api.getOrCreateChat(GetOrCreateChatReq(targetId))
            when {
                response.isSuccessful -> {
                    val body = response.body()
                    val data = body?.data
                    // A payload whose id is empty counts as a failure, so a Success from this
                    // function never holds an empty chat id.
                    if (data != null && data.id.isNotEmpty()) {
                        Result.Success(data.id)
                    } else {
                        Result.Error(body?.error ?: body?.message ?: "操作失败")
                    }
                }
                else -> {
                    val errorBody = response.errorBody()?.string()
                    Result.Error(parseError(errorBody) ?: "操作失败")
                }
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
}
