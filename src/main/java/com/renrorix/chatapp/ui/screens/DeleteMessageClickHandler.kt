/*
 * Wraps a single-message delete as a no-argument function for click callbacks. Each call launches
 * a new coroutine in the given scope to run DeleteMessageAction. The click returns at once, and
 * repeated clicks start separate deletes.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 删除消息点击处理 */
class DeleteMessageClickHandler(
    private val scope: CoroutineScope,
    private val message: Message,
    private val chat: Chat,
    private val localRepo: LocalMessageRepository,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            DeleteMessageAction(message, chat, localRepo, context).invoke()
        }
    }
}
