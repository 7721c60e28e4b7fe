/*
 * Places an order for the signed-in user on the IO dispatcher, using the same response-to-Result
 * mapping as the other repository actions in this package.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.CreateOrderReq
import com.renrorix.chatapp.network.dto.OrderDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.createOrderAction(plan: String, paymentMethod: String): Result<OrderDTO> = withContext(Dispatchers.IO) {
    try {
        // An empty target user id means the order is for the current user
        val response = api.createOrder(CreateOrderReq(plan, paymentMethod, ""))
        if (response.isSuccessful) {
            val data = response.body()?.data
            if (data != null) Result.Success(data)
            else Result.Error(response.body()?.error ?: response.body()?.message ?: "创建订单失败")
        } else {
            // Non-2xx responses read the raw error body once, and if parseError yields null the
            // fixed fallback text is used.
            val error = parseError(response.errorBody()?.string()) ?: "创建订单失败"
            Result.Error(error)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
