/*
 * Maps a lazy-list index to the content type that the given function returns for that friend.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.dto.FriendDTO

internal class FriendsItemsContentType(
    private val contentType: (FriendDTO) -> Any?,
    private val items: List<FriendDTO>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
