/*
 * Deletes the account with the given password and shows the result through the caller's Compose
 * states: the loading flag is cleared, then success swaps the delete dialog for the success
 * dialog, and failure sets the error message.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

// ========== DELETE ACCOUNT ACTION ==========
internal suspend fun deleteAccountAction(
    pwd: String,
    deleteLoading: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    showSuccessDialog: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    val result = UserRepository.deleteAccount(pwd)
    deleteLoading.value = false
    when (result) {
        is Result.Success -> {
            showDeleteDialog.value = false
            showSuccessDialog.value = true
        }
        is Result.Error -> {
            // A server message containing the transfer-or-dissolve phrase is replaced by a fixed
            // hint to transfer or dissolve group chats first. Other messages are shown as they
            // are.
            errorMessage.value =
                if (result.message.contains("请先转让或解散")) "请先转让或解散群聊后再注销"
                else result.message
        }
    }
}
