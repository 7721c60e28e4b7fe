package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.dto.PostDTO

// Maps a list index to the content type of the post at that index.
class PostItemContentType (
    private val contentType: (PostDTO) -> Any?,
    private val items: List<PostDTO>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Same index range as the key lookup; an out-of-range index throws here.
        return contentType(items[index])
    }
}
