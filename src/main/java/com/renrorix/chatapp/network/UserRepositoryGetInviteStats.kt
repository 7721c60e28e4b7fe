/*
 * Fetches invitation statistics off the main thread and maps every outcome to a Result: Success
 * only when the body carries non-null data, otherwise an Error message.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.InvitationStatsDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.getInviteStatsAction(): Result<InvitationStatsDTO> = withContext(Dispatchers.IO) {
        try {
            val response = api.getInviteStats()
            when {
                response.isSuccessful -> {
                    val body = response.body()
                    val data = body?.data
                    if (data != null) {
                        Result.Success(data)
                    } else {
                        // An HTTP success without data still fails, and the message prefers error,
                        // then message, then the fixed fallback.
                        Result.Error(body?.error ?: body?.message ?: "获取失败")
                    }
                }
                else -> {
                    val errorBody = response.errorBody()?.string()
                    Result.Error(parseError(errorBody) ?: "获取失败")
                }
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
}
