package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.dto.PostDTO

// Maps a list index to the key of the post at that index.
class PostItemKey (
    private val key: (PostDTO) -> Any?,
    private val items: List<PostDTO>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The index must lie within items, or the list lookup throws.
        return key(items[index])
    }
}
