/*
 * Loads a profile into Compose state, either the caller's own or another user's by id; for another
 * user it also checks the contact list to set the friend flag. The loading flag is set before any
 * request and cleared after all of them return, and a Result.Error leaves the earlier state values
 * as they were.
 */
package com.renrorix.chatapp

import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

private suspend fun loadProfile(isSelf: Boolean, userId: String, loading: MutableState<Boolean>, friendUser: MutableState<User?>, isFriend: MutableState<Boolean>) {
    loading.value = true
    if (isSelf) {
        when (val r = UserRepository.getProfile()) {
            is Result.Success -> friendUser.value = r.data
            is Result.Error -> {}
        }
    } else {
        when (val r = UserRepository.getUserById(userId)) {
            is Result.Success -> {
                val dto = r.data
                // Copies the returned record into a User field by field, so only these nine fields
                // are carried over.
                friendUser.value = User(
                    id = dto.id,
                    name = dto.name,
                    avatar = dto.avatar,
                    status = dto.status,
                    signature = dto.signature,
                    age = dto.age,
                    gender = dto.gender,
                    phone = dto.phone,
                    region = dto.region
                )
            }
            is Result.Error -> {}
        }
        // Check if already friend
        when (val fr = UserRepository.listContacts()) {
            is Result.Success -> isFriend.value = fr.data.any { it.id == userId }
            is Result.Error -> {}
        }
    }
    // Also reached when every request returned Result.Error.
    loading.value = false
}
