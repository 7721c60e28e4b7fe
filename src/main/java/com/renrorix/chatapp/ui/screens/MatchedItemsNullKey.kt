/*
 * A key function that returns null for every item it receives.
 */
package com.renrorix.chatapp.ui.screens

internal object MatchedItemsNullKey : (Any) -> Any? {
                                            override fun invoke(item: Any) = null
                                        }
