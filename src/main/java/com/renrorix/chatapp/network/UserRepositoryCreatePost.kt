/*
 * Publishes a post with text, an image list and a location on the IO dispatcher, mapping the
 * response into Success or Error.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.CreatePostReq
import com.renrorix.chatapp.network.dto.PostDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.createPostAction(content: String, images: List<String>, location: String): Result<PostDTO> = withContext(Dispatchers.IO) {
    try {
        val response = api.createPost(CreatePostReq(content, images, location))
        if (response.isSuccessful) {
            val data = response.body()?.data
            // Unlike the sibling actions, Success here also passes the body's message, possibly
            // null, alongside the returned post; a missing message does not make the result an
            // error.
            if (data != null) Result.Success(data, response.body()?.message)
            else Result.Error(response.body()?.error ?: response.body()?.message ?: "发布失败")
        } else {
            val error = parseError(response.errorBody()?.string()) ?: "发布失败"
            Result.Error(error)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
