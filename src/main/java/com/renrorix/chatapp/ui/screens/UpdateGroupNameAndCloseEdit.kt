/*
 * Sends a new group name to the server. On success it writes the name into the shared group name
 * state, passes it to the caller and closes the edit view. On failure it only toasts the error and
 * leaves the edit open.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

internal suspend fun updateGroupNameAndCloseEdit(
    groupId: String,
    onUpdateGroupName: (String) -> Unit,
    context: Context,
    newName: MutableState<String>,
    groupName: MutableState<String>,
    showNameEdit: MutableState<Boolean>
) {
    val newNameValue = newName.value
    when (val result = UserRepository.updateGroupName(groupId, newNameValue)) {
        is Result.Success -> {
            groupName.value = newName.value
            onUpdateGroupName(newName.value)
            showNameEdit.value = false
            // Only surface the server message when it reports filtered sensitive words
            result.message?.let { message ->
                if (message.contains("敏感")) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        is Result.Error -> {
            // showNameEdit stays true, so the user can correct the name and retry.
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }
}
