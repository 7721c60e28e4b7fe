/*
 * Marks a forward target as either a friend or a group chat.
 */
package com.renrorix.chatapp.ui.screens

enum class ForwardTargetType {
    FRIEND,  // 好友
    GROUP    // 群聊
}
