/*
 * Creates a group on the IO dispatcher and turns the response into a Result, so callers get
 * Success or Error rather than an exception.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.CreateGroupReq
import com.renrorix.chatapp.network.dto.CreateGroupResultDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.createGroupAction(name: String, memberIds: List<String>, avatar: String): Result<CreateGroupResultDTO> = withContext(Dispatchers.IO) {
    try {
        val response = api.createGroup(CreateGroupReq(name, memberIds, avatar))
        if (response.isSuccessful) {
            val data = response.body()?.data
            if (data != null) {
                Result.Success(data)
            } else {
                // A 2xx status without data still fails: the message prefers the body's error,
                // then its message, then a fixed fallback.
                Result.Error(response.body()?.error ?: response.body()?.message ?: "创建失败")
            }
        } else {
            val error = parseError(response.errorBody()?.string()) ?: "创建失败"
            Result.Error(error)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
