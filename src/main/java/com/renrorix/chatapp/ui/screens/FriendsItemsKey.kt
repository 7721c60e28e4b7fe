/*
 * Maps a lazy-list index to the key that the given function returns for that friend.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.dto.FriendDTO

internal class FriendsItemsKey(
    private val key: (FriendDTO) -> Any?,
    private val items: List<FriendDTO>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
