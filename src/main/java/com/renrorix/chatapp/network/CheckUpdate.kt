/*
 * Fetches version update info for a version code on the IO dispatcher and turns any exception into
 * Result.Error instead of throwing.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.VersionInfoDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 查询版本更新信息。
 */
suspend fun UserRepository.checkUpdateAction(versionCode: Int): Result<VersionInfoDTO> = withContext(Dispatchers.IO) {
    try {
        val response = api.checkUpdate(versionCode)
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            // A 2xx reply without data still fails, using the body's error, then its message, then
            // the default text.
            if (data != null) {
                Result.Success(data)
            } else {
                Result.Error(body?.error ?: body?.message ?: "检查失败")
            }
        } else {
            Result.Error(parseError(response.errorBody()?.string()) ?: "检查失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
