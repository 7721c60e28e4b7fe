/*
 * Marks a group invitation as read on the backend, mapping a 2xx reply with body code 200 to
 * success and all other replies or exceptions to Result.Error.
 */
package com.renrorix.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.markGroupInvitationReadAction(invitationId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markGroupInvitationRead(invitationId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    val errorMsg = body?.error ?: body?.message ?: "标记失败"
                    Result.Error(errorMsg)
                }
            } else {
                val errorBody = response.errorBody()?.string()
                val errorMsg = parseError(errorBody) ?: "标记失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            // Any Exception thrown by the request, for example a network failure, is converted to
            // a message by handleNetworkError rather than rethrown.
            Result.Error(handleNetworkError(e))
        }
    }
}
