/*
 * Wraps startBurnView as a plain message callback, so UI code can pass it wherever a (Message) ->
 * Unit is expected.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.Message

import kotlinx.coroutines.CoroutineScope

class BurnMessageCallback(
    private val scope: CoroutineScope,
    private val burnPreviewMessage: androidx.compose.runtime.MutableState<Message?>,
    private val burnCountdown: androidx.compose.runtime.MutableState<Int>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // Every message shares the same preview and countdown states held here.
        scope.startBurnView(
            burningMessage = burnPreviewMessage,
            burnCountdown = burnCountdown,
            message = msg
        )
    }
}
