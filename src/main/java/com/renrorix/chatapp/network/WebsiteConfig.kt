/*
 * Immutable feature toggles: the two member-only gates default to off, and every other flag
 * defaults to on.
 */
package com.renrorix.chatapp.network

data class WebsiteConfig(
    val memberOnlyChat: Boolean = false,
    val monthlyVipVisible: Boolean = true,
    val contactCheckVisible: Boolean = true,
    val burnMessageEnabled: Boolean = true,
    val nearbyMemberOnly: Boolean = false,
)
