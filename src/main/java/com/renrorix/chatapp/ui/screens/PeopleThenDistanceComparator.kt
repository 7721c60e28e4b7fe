/*
 * Breaks ties of the given comparator by ascending distance, which is the triple's second element.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.User

/**
 * 先按前一个比较器比较，相同时再比较距离。
 */
private class PeopleThenDistanceComparator<T>(private val previous: Comparator<Triple<User, Double, Boolean>>) :
    Comparator<Triple<User, Double, Boolean>> {
    override fun compare(a: Triple<User, Double, Boolean>, b: Triple<User, Double, Boolean>): Int {
        val prev = previous.compare(a, b)
        return if (prev != 0) {
            prev
        } else {
            // In a tie, distances 3.0 and 1.0 give a positive result, so the 1.0 triple sorts
            // first.
            a.second.compareTo(b.second)
        }
    }
}
