/*
 * Reads nearby-share status as a loose string map, judging success by the body's own code field
 * rather than by whether data is present.
 */
package com.renrorix.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取附近分享状态
 */
internal suspend fun UserRepository.getNearbyShareStatusAction(): Result<Map<String, Any>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getNearbyShareStatus()
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    // A code of 200 with null data still succeeds and yields an empty map.
                    Result.Success(body.data ?: emptyMap())
                } else {
                    Result.Error(body?.message ?: "获取失败")
                }
            } else {
                Result.Error("获取失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
}
