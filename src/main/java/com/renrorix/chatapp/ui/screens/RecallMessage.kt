/*
 * Recalls a sent group message. It first checks the message's age, then asks the server to recall
 * it. On success it updates the recall manager, the local database and the in-memory message flow,
 * in that order, and confirms with a toast. On error it only shows the server's message.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.RecallManager
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.service.MessagePollingService
import com.renrorix.chatapp.ui.util.TimeFormat

suspend fun recallMessage(
    message: Message,
    context: Context,
    localRepo: LocalMessageRepository,
    group: GroupChat
) {
    // An unparseable send time gives null, which skips the age check, so the recall is still
    // attempted. For example, a message sent 121 s ago gives 121000 > 120000 and is refused.
    val sendDate = TimeFormat.parseTime(message.sendTime)
    val nowMs = System.currentTimeMillis()
    // Messages may only be recalled within two minutes of sending
    if (sendDate != null && nowMs - sendDate.time > 120000L) {
        Toast.makeText(context, "只能撤回2分钟内的消息", Toast.LENGTH_SHORT).show()
    } else {
        when (val result = UserRepository.recallGroupMessage(message.id)) {
            is Result.Success -> {
                RecallManager.getInstance(context).handleRecall(message.id)
                localRepo.updateMessageRecalled(message.id, true)
                MessagePollingService.updateMessageInFlow(group.id, message.id, RecalledMessageMapper)
                Toast.makeText(context, "已撤回", Toast.LENGTH_SHORT).show()
            }
            is Result.Error -> {
                // A failure changes no local state; the error text is shown as returned.
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
