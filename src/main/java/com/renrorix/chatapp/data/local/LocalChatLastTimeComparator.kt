package com.renrorix.chatapp.data.local

import com.renrorix.chatapp.data.local.entity.LocalChat

/**
 * Comparator used to sort chats.
 * It sorts by the previous comparator first, then by lastTime descending (so largest time first)
 */
private class LocalChatLastTimeComparator<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val visibilityCompare = previous.compare(a, b)
        // Any nonzero result from previous wins, so lastTime only orders chats within the same
        // visibility group.
        if (visibilityCompare != 0) return visibilityCompare
        
        // b - a for descending order
        return compareValues((b as LocalChat).lastTime, (a as LocalChat).lastTime)
    }
}
