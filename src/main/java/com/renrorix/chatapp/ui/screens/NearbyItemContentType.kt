/*
 * Turns an item-based content-type function into an index-based one by looking up each index in
 * items.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.dto.NearbyUserDTO

class NearbyItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<NearbyUserDTO>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
