/*
 * Pairs a group message action's display label with an integer icon id.
 */
package com.renrorix.chatapp.ui.screens

data class GroupMessageAction(
    val label: String,
    val iconId: Int
)
