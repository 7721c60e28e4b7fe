/*
 * Fetches one page of recharge orders and accepts two payload shapes: data as a bare JSON array,
 * or an object holding the array under list, records or data. The array is decoded with Gson into
 * OrderDTO items, and any item with an empty order_id is then filled from its raw id field. Any
 * other data shape gives an empty Success list rather than an Error.
 */
package com.renrorix.chatapp.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrorix.chatapp.network.dto.OrderDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取充值订单记录
 *
 * 后端 data 字段可能是数组，也可能是包含 list/records/data 数组的对象
 */
internal suspend fun UserRepository.getOrdersAction(page: Int = 1, size: Int = 20): Result<List<OrderDTO>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getOrders(page, size)
            when {
                response.isSuccessful -> {
                    val body = response.body()
                    val data = body?.data
                    if (data != null) {
                        val gson = Gson()
                        // 兼容两种格式：直接数组 或 {list: [...]}
                        val listArray = when {
                            data.isJsonArray -> data.asJsonArray
                            data.isJsonObject -> {
                                val obj = data.asJsonObject
                                // Keys are tried in order and the first present one wins even if
                                // it is not an array, so a list holding an object makes the result
                                // null even when records holds an array.
                                val arr = obj.get("list") ?: obj.get("records") ?: obj.get("data")
                                if (arr != null && arr.isJsonArray) arr.asJsonArray else null
                            }
                            else -> null
                        }
                        val list = if (listArray != null) {
                            val typeToken = object : TypeToken<List<OrderDTO>>() {}.type
                            var decoded = gson.fromJson<List<OrderDTO>>(listArray, typeToken) ?: emptyList()
                            // 缺失 order_id 时，从原始 JSON 的 "id" 字段补充
                            decoded = decoded.mapIndexed { index, dto ->
                                if (dto.order_id.isEmpty() && index < listArray.size()) {
                                    val obj = listArray[index].asJsonObject
                                    val rawId = obj.get("id")?.let {
                                        if (it.isJsonNull) null else it.asString
                                    }
                                    if (rawId != null) dto.copy(order_id = rawId) else dto
                                } else dto
                            }
                            decoded
                        } else {
                            emptyList()
                        }
                        Result.Success(list)
                    } else {
                        Result.Error(body?.error ?: body?.message ?: "获取充值记录失败")
                    }
                }
                else -> {
                    val errorBody = response.errorBody()?.string()
                    // The HTTP status is appended to the fallback, so a 500 with a null parseError
                    // result shows the fallback followed by (500).
                    Result.Error(parseError(errorBody) ?: "获取充值记录失败(${response.code()})")
                }
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
}
