/*
 * Adapts a two-argument key function into a per-index lookup that pairs each index with its
 * message.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.Message

internal class ItemsIndexedKey(
    private val key: (Int, Message) -> Any,
    private val items: List<Message>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
