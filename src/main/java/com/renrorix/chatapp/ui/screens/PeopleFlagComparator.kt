/*
 * Sorts triples by their Boolean third element alone, putting false first.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.User

private class PeopleFlagComparator<T> : Comparator<Triple<User, Double, Boolean>> {
    override fun compare(a: Triple<User, Double, Boolean>, b: Triple<User, Double, Boolean>): Int {
        // With a true and b false, this is true.compareTo(false), which is positive, so a follows
        // b.
        return (!b.third).compareTo(!a.third)
    }
}
