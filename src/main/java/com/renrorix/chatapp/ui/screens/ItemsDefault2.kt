package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.dto.PostDTO

// Maps a list index to the key of the post at that index.
class ItemsDefault2 (
    private val key: (PostDTO) -> Any?,
    private val items: List<PostDTO>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // The index must lie within items, or the list lookup throws.
        return key(items[p1])
    }
}
