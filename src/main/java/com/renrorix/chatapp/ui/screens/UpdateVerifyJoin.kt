/*
 * Sends a new join-verification setting for a group to the server and shows the result through the
 * caller's Compose state: the flag changes only on success, and a toast reports either outcome.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

suspend fun updateVerifyJoin(
    groupId: String,
    newValue: Boolean,
    context: Context,
    isVerifyJoin: MutableState<Boolean>,
    isUpdating: MutableState<Boolean>
) {
    val result = UserRepository.updateGroupVerifyJoin(groupId, newValue)
    when (result) {
        is Result.Success -> {
            isVerifyJoin.value = newValue
            Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show()
        }
        is Result.Error -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }
    // Runs after both branches, so the caller's busy flag is cleared whether the update succeeded
    // or failed.
    isUpdating.value = false
}
