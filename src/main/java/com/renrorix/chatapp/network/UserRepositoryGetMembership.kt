/*
 * Loads membership status on the IO dispatcher, returning Success with the body's data, or an
 * Error whose text comes from the body, the parsed error body or the exception handler.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.MembershipDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取会员订阅状态
 */
internal suspend fun UserRepository.getMembershipAction(): Result<MembershipDTO> = withContext(Dispatchers.IO) {
        try {
            val response = api.getMembership()
            when {
                response.isSuccessful -> {
                    val body = response.body()
                    val data = body?.data
                    if (data != null) Result.Success(data)
                    else Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
                else -> {
                    // On a non-2xx status the raw error body, possibly null, goes to parseError,
                    // and a null result falls back to the fixed text.
                    val errorBody = response.errorBody()?.string()
                    Result.Error(parseError(errorBody) ?: "获取失败")
                }
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
}
