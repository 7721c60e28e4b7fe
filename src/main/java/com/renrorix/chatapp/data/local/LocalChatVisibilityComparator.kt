package com.renrorix.chatapp.data.local

import com.renrorix.chatapp.data.local.entity.LocalChat

/**
 * Comparator that places hidden chats at the end of the list
 */
private class LocalChatVisibilityComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // A null argument or one that is not a LocalChat throws ClassCastException.
        val chatA = a as LocalChat
        val chatB = b as LocalChat
        // Hidden should be treated as "greater" so they fall to the bottom
        return compareValues(!chatB.isHidden, !chatA.isHidden)
    }
}
