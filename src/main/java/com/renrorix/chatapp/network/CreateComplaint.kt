/*
 * Submits a complaint built from the caller's fields and yields the new complaint's id, with every
 * failure path ending in Result.Error carrying a message.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.CreateComplaintRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 发起投诉。
 *
 * @param category 投诉分类
 * @param targetType 被投诉对象类型
 * @param targetId 被投诉对象ID
 * @param description 投诉描述
 * @param contact 联系方式
 * @param images 图片URL列表
 * @return 成功返回 Result.Success(complaintId)，失败返回 Result.Error
 */
suspend fun UserRepository.createComplaintAction(
    category: String,
    targetType: String,
    targetId: String?,
    description: String,
    contact: String?,
    images: List<String>?
): Result<Long> = withContext(Dispatchers.IO) {
    try {
        // Arguments are passed by position, so their order must match the CreateComplaintRequest
        // constructor.
        val request = CreateComplaintRequest(
            category,
            targetType,
            targetId,
            description,
            contact,
            images
        )
        val response = api.createComplaint(request)
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply counts only with body code 200, and the error text here uses only
            // message, not error.
            if (body?.code == 200) {
                val data = body.data
                // If the body has no data or no id, success is still reported with id 0.
                Result.Success(data?.id ?: 0L)
            } else {
                Result.Error(body?.message ?: "提交失败")
            }
        } else {
            val errMsg = parseError(response.errorBody()?.string()) ?: "提交失败"
            Result.Error(errMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
