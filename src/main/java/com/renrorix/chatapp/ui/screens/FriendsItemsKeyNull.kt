package com.renrorix.chatapp.ui.screens

/**
 * Returns null for every item, so the list falls back to position-based keys.
 */
internal object FriendsItemsKeyNull : (Any) -> Any? {
                                            override fun invoke(p1: Any) = null
                                        }
