/*
 * Reports a payment's outcome to the backend for confirmation and returns the server's
 * PayResultDTO wrapped in Result.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.PayResultDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 后端支付确认。
 */
suspend fun UserRepository.confirmPayResultAction(
    orderId: String,
    success: Boolean
): Result<PayResultDTO> = withContext(Dispatchers.IO) {
    try {
        // The body is a plain map keyed order_id and success rather than a request DTO.
        val body = mapOf(
            "order_id" to orderId,
            "success" to success
        )
        val response = api.confirmPayResult(body)
        if (response.isSuccessful) {
            val apiResponse = response.body()
            val data = apiResponse?.data
            if (data != null) {
                Result.Success(data)
            } else {
                Result.Error(apiResponse?.error ?: apiResponse?.message ?: "支付确认失败")
            }
        } else {
            Result.Error(parseError(response.errorBody()?.string()) ?: "支付确认失败")
        }
    } catch (e: Exception) {
        // Any exception, such as a network failure, is turned into an error message by
        // handleNetworkError.
        Result.Error(handleNetworkError(e))
    }
}
