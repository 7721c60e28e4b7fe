package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.QuoteMessage

class QuoteMessageAction(
    private val message: Message,
    private val friendRemarks: MutableState<Map<String, String>>,
    private val quoteMessage: MutableState<QuoteMessage?>
) : () -> Unit {
    override fun invoke() {
        // A remark stored for the sender takes priority over the sender's own name; without one,
        // senderName is used.
        quoteMessage.value = QuoteMessage(
            messageId = message.id,
            content = message.content,
            senderId = message.senderId,
            senderName = friendRemarks.value[message.senderId] ?: message.senderName,
            isSelf = message.isSelf
        )
    }
}
