/*
 * Recalls a message. It enforces a two-minute window, asks the server, and then marks the message
 * recalled in RecallManager, the local store and the live message flow.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.RecallManager
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.service.MessagePollingService
import com.renrorix.chatapp.ui.util.TimeFormat

internal suspend fun chatDetailRecall(
    message: Message,
    context: Context,
    localRepo: LocalMessageRepository,
    chat: Chat
) {
    val sendTime = TimeFormat.parseTime(message.sendTime)
    // The window is 120,000 ms. A message sent 130 s ago gives 130,000 > 120,000 and is refused,
    // while a send time that cannot be parsed skips the check.
    if (sendTime != null && System.currentTimeMillis() - sendTime.time > 2 * 60 * 1000) {
        Toast.makeText(context, "只能撤回2分钟内的消息", Toast.LENGTH_SHORT).show()
        return
    }
    val recallResult = UserRepository.recallMessage(message.id)
    if (recallResult is Result.Success) {
        RecallManager.getInstance(context).handleRecall(message.id)
    } else {
        Toast.makeText(context, (recallResult as Result.Error).message, Toast.LENGTH_SHORT).show()
        return
    }
    // The local updates run only after the server call succeeded, so a failed recall leaves the
    // stored message unchanged.
    localRepo.updateMessageRecalled(message.id, true)
    MessagePollingService.updateMessageInFlow(chat.id, message.id, ChatDetailRecalledMapper)
    Toast.makeText(context, "已撤回", Toast.LENGTH_SHORT).show()
}
