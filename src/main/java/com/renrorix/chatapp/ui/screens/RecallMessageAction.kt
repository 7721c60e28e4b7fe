package com.renrorix.chatapp.ui.screens

import android.content.Context

import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns at once; the recall runs in a new coroutine on the given scope and ends when that scope is
 * cancelled.
 */
internal class RecallMessageAction(
    private val scope: CoroutineScope,
    private val message: Message,
    private val context: Context,
    private val localRepo: LocalMessageRepository,
    private val chat: Chat
) : () -> Unit {
    override fun invoke() {
        scope.launch { chatDetailRecall(message, context, localRepo, chat) }
    }
}
