/*
 * Describes one friend or group as a share destination; fields after avatar default to empty, zero
 * or false.
 */
package com.renrorix.chatapp.ui.components

data class PostShareTarget(
    val id: String,
    val type: PostShareTargetType,
    val name: String,
    val avatar: String,
    val lastTime: String = "",
    val memberCount: Int = 0,
    val isPinned: Boolean = false,
    val memberAvatars: List<String> = emptyList(),
    val memberNames: List<String> = emptyList()
)
