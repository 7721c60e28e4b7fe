/*
 * Wraps the burn-view start as a (Message) -> Unit callback that hands the scope, both state
 * holders and the tapped message to startBurnView.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message
import kotlinx.coroutines.CoroutineScope

internal class ChatDetailBurnPreviewAction(
    private val scope: CoroutineScope,
    private val burnPreviewMessage: MutableState<Message?>,
    private val burnCountdown: MutableState<Int>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        scope.startBurnView(burnPreviewMessage, burnCountdown, msg)
    }
}
