/*
 * The two kinds of card-share target: a friend or a group.
 */
package com.renrorix.chatapp.ui.screens

enum class CardShareType {
    FRIEND,
    GROUP
}
