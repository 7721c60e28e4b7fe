/*
 * Places an order on behalf of the user named by targetUserId on the IO dispatcher, returning
 * Success only when a 2xx response carries data.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.CreateOrderReq
import com.renrorix.chatapp.network.dto.OrderDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.createOrderForFriendAction(plan: String, paymentMethod: String, targetUserId: String): Result<OrderDTO> = withContext(Dispatchers.IO) {
    try {
        val response = api.createOrder(CreateOrderReq(plan, paymentMethod, targetUserId))
        if (response.isSuccessful) {
            val data = response.body()?.data
            if (data != null) Result.Success(data)
            else Result.Error(response.body()?.error ?: response.body()?.message ?: "创建订单失败")
        } else {
            val error = parseError(response.errorBody()?.string()) ?: "创建订单失败"
            Result.Error(error)
        }
    } catch (e: Exception) {
        // Any exception thrown inside the try, including while reading the error body, becomes an
        // Error through handleNetworkError.
        Result.Error(handleNetworkError(e))
    }
}
