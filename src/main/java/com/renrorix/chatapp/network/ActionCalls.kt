package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.ApiResponse
import retrofit2.Response

/**
 * 各 xxxAction 共用的响应信封处理，规则与 CheckUpdate.kt、ClearChatMessages.kt 等扩展相同：
 * 非 2xx 时取错误体中的 error/message，否则用 fallback；异常交给 handleNetworkError。
 */

/** 需要 data 的接口：HTTP 2xx 且 data 非空即成功（与 createGroup / getMembership 相同的判断） */
internal suspend fun <T> UserRepository.dataCall(
    fallback: String,
    call: suspend () -> Response<ApiResponse<T>>
): Result<T> = dataCall(fallback, call) { it }

/** 同上，成功时再用 map 把 data 转成 UserRepository 声明的返回类型 */
internal suspend fun <T, R> UserRepository.dataCall(
    fallback: String,
    call: suspend () -> Response<ApiResponse<T>>,
    map: (T) -> R
): Result<R> = try {
    val response = call()
    if (response.isSuccessful) {
        val body = response.body()
        val data = body?.data
        if (data != null) {
            Result.Success(map(data))
        } else {
            Result.Error(body?.error ?: body?.message ?: fallback)
        }
    } else {
        Result.Error(parseError(response.errorBody()?.string()) ?: fallback)
    }
} catch (e: Exception) {
    Result.Error(handleNetworkError(e))
}

/** 不取 data 的接口：HTTP 2xx 且 body code == 200 即成功（与 deleteChat / markChatRead 相同的判断） */
internal suspend fun <T> UserRepository.unitCall(
    fallback: String,
    call: suspend () -> Response<ApiResponse<T>>
): Result<Unit> = messageCall(fallback, "", call).let {
    when (it) {
        is Result.Success -> Result.Success(Unit)
        is Result.Error -> it
    }
}

/** 同 unitCall，但成功时返回服务端的 message（为空时用 successText） */
internal suspend fun <T> UserRepository.messageCall(
    fallback: String,
    successText: String,
    call: suspend () -> Response<ApiResponse<T>>
): Result<String> = try {
    val response = call()
    if (response.isSuccessful) {
        val body = response.body()
        if (body?.code == 200) {
            Result.Success(body.message ?: successText)
        } else {
            Result.Error(body?.error ?: body?.message ?: fallback)
        }
    } else {
        Result.Error(parseError(response.errorBody()?.string()) ?: fallback)
    }
} catch (e: Exception) {
    Result.Error(handleNetworkError(e))
}
