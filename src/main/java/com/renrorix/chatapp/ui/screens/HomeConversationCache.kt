/*
 * Process-wide memory holder for the home screen's last private and group conversation lists, tied
 * to the user that saved them.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.GroupChatConversation

/** 仅当 uid 非空且与上次保存时的 [userId] 一致，才返回缓存的会话，否则返回空列表。 */
internal object HomeConversationCache {
    private var userId: String = ""
    private var chats: List<Chat> = emptyList()
    private var groupConvos: List<GroupChatConversation> = emptyList()

    fun snapshotFor(uid: String): Pair<List<Chat>, List<GroupChatConversation>> =
        if (uid.isNotEmpty() && uid == userId) chats to groupConvos
        else emptyList<Chat>() to emptyList<GroupChatConversation>()

    /**
     * Replaces all three fields at once, so saving for another uid discards the previous user's
     * lists.
     */
    fun save(uid: String, chats: List<Chat>, groups: List<GroupChatConversation>) {
        userId = uid
        this.chats = chats
        this.groupConvos = groups
    }
}
