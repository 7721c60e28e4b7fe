package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.dto.PostDTO

// Maps a list index to the content type of the post at that index.
class ItemsDefault3 (
    private val contentType: (PostDTO) -> Any?,
    private val items: List<PostDTO>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Same index range as the key lookup; an out-of-range index throws here.
        return contentType(items[p1])
    }
}
