/*
 * Fetches a user by id and writes the result into the caller's Compose states. Success maps the
 * DTO field by field into a User; an error leaves friendUser as it was.
 */
package com.renrorix.chatapp

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

internal suspend fun loadFriendUser(
    userId: String,
    loading: MutableState<Boolean>,
    friendUser: MutableState<User?>
) {
    loading.value = true
    when (val result = UserRepository.getUserById(userId)) {
        is Result.Success -> {
            val dto = result.data
            friendUser.value = User(
                id = dto.id,
                name = dto.name,
                avatar = dto.avatar,
                status = dto.status,
                signature = dto.signature,
                age = dto.age,
                gender = dto.gender,
                phone = dto.phone,
                region = dto.region,
            )
        }
        is Result.Error -> { /* keep null; show "用户不存在" */ }
    }
    // Cleared on both outcomes, so a finished failed load shows as a null user with loading false.
    loading.value = false
}
