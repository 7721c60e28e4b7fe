/*
 * Adapts an item-based content-type function to an index lookup, returning the type of
 * items[index].
 */
package com.renrorix.chatapp.ui.screens

internal class NewFriendItemContentType(private val contentType: Function1<NewFriendItem, Any>, private val items: List<NewFriendItem>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
