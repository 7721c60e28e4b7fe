/*
 * Adapts an item-based key function to an index lookup, returning the key of items[index].
 */
package com.renrorix.chatapp.ui.screens

internal class NewFriendItemKey(private val key: Function1<NewFriendItem, Any>, private val items: List<NewFriendItem>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
