/*
 * Turns an item-based key function into an index-based one. index must lie within items.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.dto.NearbyUserDTO

class NearbyItemKey(
    private val key: (Any) -> Any,
    private val items: List<NearbyUserDTO>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
