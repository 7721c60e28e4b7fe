package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.local.entity.LocalMessage

// Marks a cached message as recalled and replaces its shown text
internal object RecalledMessageMapper : (LocalMessage) -> LocalMessage {
    /**
     * copy keeps every other field, so only the recall flag and text change.
     */
    override fun invoke(it: LocalMessage) = it.copy(
        isRecalled = true,
        recalledContent = "该消息已被撤回"
    )
}
