/*
 * Wraps a group message recall as a no-argument callback. Each invocation launches recallMessage
 * in the given scope and returns immediately, so the caller never waits for the recall or sees its
 * outcome.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RecallMessageLauncher(
    private val scope: CoroutineScope,
    private val message: Message,
    private val context: Context,
    private val localRepo: LocalMessageRepository,
    private val group: GroupChat
) : () -> Unit {
    override fun invoke() {
        scope.launch { recallMessage(message, context, localRepo, group) }
    }
}
