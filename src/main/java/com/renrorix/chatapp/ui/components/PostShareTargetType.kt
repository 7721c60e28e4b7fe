/*
 * Distinguishes whether a share target is a single friend or a group.
 */
package com.renrorix.chatapp.ui.components

enum class PostShareTargetType {
    FRIEND,
    GROUP
}
