/*
 * Binds one message and group into a no-argument callback that launches GroupDeleteMessageAction
 * in scope.
 */
package com.renrorix.chatapp.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 執行刪除訊息
 */
class DeleteMessageLauncher(
    private val scope: CoroutineScope,
    private val message: com.renrorix.chatapp.data.Message,
    private val group: com.renrorix.chatapp.data.GroupChat,
    private val localRepo: com.renrorix.chatapp.data.local.LocalMessageRepository,
    private val context: android.content.Context
) : () -> Unit {
    override fun invoke() {
        launchDelete()
    }

    private fun launchDelete() {
        // invoke returns immediately; the action runs later in scope, and nothing reports its
        // result to the caller.
        scope.launch {
            GroupDeleteMessageAction(message, group, localRepo, context).invoke()
        }
    }
}
