/*
 * Maps a stored message to a recalled copy with fixed replacement text; copy leaves all other
 * fields unchanged.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.local.entity.LocalMessage

internal object ChatDetailRecalledMapper : (LocalMessage) -> LocalMessage {
    override fun invoke(it: LocalMessage): LocalMessage = it.copy(isRecalled = true, recalledText = "该消息已被撤回")
}
