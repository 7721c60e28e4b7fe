/*
 * Fetches one user through UserRepository and reports progress and outcome through two callbacks,
 * so the caller keeps its own state. Nine fields are copied by name from the returned data into a
 * User.
 */
package com.renrorix.chatapp

import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

/**
 * 按 ID 加载用户：先置 loading，成功时回传用户，失败时回传 null，最后清除 loading。
 */
internal suspend fun loadChatUser(
    userId: String,
    setLoading: (Boolean) -> Unit,
    setUser: (User?) -> Unit
) {
    setLoading(true)
    // Only Success and Error are handled. If getUserById throws, neither setUser nor
    // setLoading(false) runs.
    when (val result = UserRepository.getUserById(userId)) {
        is Result.Success -> {
            val dto = result.data
            setUser(
                User(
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
            )
        }
        is Result.Error -> setUser(null)
    }
    // Runs after either branch, so a caller's spinner clears whether or not a user was found.
    setLoading(false)
}
