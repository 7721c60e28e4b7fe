/*
 * Suspending counterpart of the dialog's blacklist action: it asks the repository to unblacklist
 * the friend, clears the shared isBlacklist state only on Success, and reports either outcome in a
 * short toast.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

internal suspend fun removeFromBlacklist(
    friend: User,
    context: Context,
    isBlacklist: MutableState<Boolean>,
) {
    when (val result = UserRepository.setFriendBlacklist(friend.id, false)) {
        is Result.Success -> {
            isBlacklist.value = false
            Toast.makeText(context, "已移出黑名单", Toast.LENGTH_SHORT).show()
        }
        is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}
