package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.Message

internal class ItemsIndexedContentType(
    private val items: List<Message>
) : (Int) -> Any? {
    // Items carry no content type; the lookup only checks the index
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, as in the key lookup.
        items[index]
        return null
    }
}
