/*
 * After a successful share call, bumps the local share count and passes the post id and new count
 * to onShareChanged; failures change nothing.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

private suspend fun postDetailSharePost(
    postId: String,
    onShareChanged: (String, Int) -> Unit,
    shareCount: MutableState<Int>,
) {
    if (UserRepository.sharePost(postId) is Result.Success) {
        shareCount.value++
        onShareChanged(postId, shareCount.value)
    }
}
