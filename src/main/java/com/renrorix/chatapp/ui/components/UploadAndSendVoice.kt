/*
 * Uploads a recorded voice file, then sends a voice message to the chat and passes the send
 * outcome to handleSendResult; an upload failure only shows a toast and sends nothing.
 */
package com.renrorix.chatapp.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import java.io.File

internal suspend fun uploadAndSendVoice(
    file: File,
    duration: Int,
    isGroup: Boolean,
    sendVoiceMessage: suspend (String, String, Int) -> Result<*>,
    chatId: String,
    context: Context,
    onRefreshMessages: () -> Unit,
    showMemberDialog: MutableState<Boolean>
) {
    val uploadResult = UserRepository.uploadVoice(file, duration, isGroup)
    when (uploadResult) {
        is Result.Success -> {
            // The upload's returned data goes in as the message's second argument, alongside the
            // same duration used for the upload.
            val sendResult = sendVoiceMessage(chatId, uploadResult.data, duration)
            handleSendResult(onRefreshMessages, context, showMemberDialog, sendResult)
        }
        is Result.Error -> {
            Toast.makeText(context, "上传失败: ${uploadResult.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
