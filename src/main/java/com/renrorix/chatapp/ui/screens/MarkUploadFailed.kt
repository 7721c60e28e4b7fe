/*
 * Flags a message's upload as failed in the observable list and attaches the error text from the
 * send result.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.UploadStatus
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.dto.ServiceChatMessageDTO

internal fun markUploadFailed(
    msg: Message, sendRes: Result<ServiceChatMessageDTO>, messages: SnapshotStateList<Message>
) {
    // sendRes must be a Result.Error for this cast to hold; a null error message falls back to the
    // fixed failure text.
    updateMessageUploadStatus(
        messages, msg.id, UploadStatus.FAILED,
        (sendRes as Result.Error).message ?: "发送失败"
    )
}
