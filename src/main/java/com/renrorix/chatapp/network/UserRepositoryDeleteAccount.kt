/*
 * Sends the password to the account-deletion endpoint on the IO dispatcher; on success it clears
 * the local session and returns Success with Unit.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.DeleteAccountRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.deleteAccountAction(password: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteAccount(DeleteAccountRequest(password))
        if (response.isSuccessful) {
            // Clear session data after successful deletion
            SessionManager.clear()
            // Only the HTTP status decides success here; the response body is never read.
            Result.Success(Unit)
        } else {
            val error = parseError(response.errorBody()?.string()) ?: "注销账号失败"
            Result.Error(error)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
