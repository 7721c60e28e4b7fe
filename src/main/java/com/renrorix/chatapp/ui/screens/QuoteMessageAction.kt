/*
 * Builds a QuoteMessage snapshot from a message and stores it in shared state as the pending
 * quote. The one-to-one variant gives own messages a fixed self label and raises the keyboard. The
 * group variant resolves the sender name through friend remarks.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.QuoteMessage

internal class QuoteMessageAction(
    private val message: Message,
    private val keyboardController: SoftwareKeyboardController?,
    private val quoteMessageState: MutableState<QuoteMessage?>
) : () -> Unit {
    override fun invoke() {
        setQuoteMessage(
            quoteMessageState,
            QuoteMessage(
                messageId = message.id,
                content = message.content,
                senderId = message.senderId,
                senderName = if (message.isSelf) "我" else message.senderName,
                isSelf = message.isSelf
            )
        )
        // If the controller is null, the quote is still set but no keyboard is shown.
        keyboardController?.show()
    }
}

class GroupQuoteMessageAction(
    private val message: Message,
    private val friendRemarks: MutableState<Map<String, String>>,
    private val quoteMessage: MutableState<QuoteMessage?>
) : () -> Unit {
    override fun invoke() {
        quoteMessage.value = QuoteMessage(
            messageId = message.id,
            content = message.content,
            senderId = message.senderId,
            senderName = friendRemarks.value[message.senderId] ?: message.senderName,
            isSelf = message.isSelf
        )
    }
}
