/*
 * Orders user, distance and flag triples by ascending distance only, ignoring the user and the
 * flag.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.User

/**
 * 比较距离。
 */
private class PeopleDistanceComparator<T> : Comparator<Triple<User, Double, Boolean>> {
    override fun compare(a: Triple<User, Double, Boolean>, b: Triple<User, Double, Boolean>): Int {
        return a.second.compareTo(b.second)
    }
}
