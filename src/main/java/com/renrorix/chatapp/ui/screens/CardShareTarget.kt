/*
 * Immutable entry for a card-share target; every field after avatar defaults to an empty, zero or
 * false value.
 */
package com.renrorix.chatapp.ui.screens

data class CardShareTarget(
    val id: String,
    val type: CardShareType,
    val name: String,
    val avatar: String,
    val lastTime: String = "",
    val memberCount: Int = 0,
    val isPinned: Boolean = false,
    val memberAvatars: List<String> = emptyList(),
    val memberNames: List<String> = emptyList()
)
