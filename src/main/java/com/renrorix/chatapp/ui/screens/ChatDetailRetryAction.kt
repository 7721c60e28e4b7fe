/*
 * Retries a failed media upload from the file path held in the message content, choosing the video
 * or image upload manager by type. The image retry also receives a ReloadMessagesAction built from
 * the screen's scope, repository, list state and state holders.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.MessageType
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.ui.components.ImageUploadManager
import com.renrorix.chatapp.ui.components.VideoUploadManager
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class ChatDetailRetryAction(
    private val context: Context,
    private val chat: Chat,
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val suppressKeyboardHide: MutableState<Boolean>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // The content is treated as a local file path. If that file is gone, nothing is retried
        // and only a toast is shown.
        val file = File(msg.content)
        if (file.exists()) {
            if (msg.type == MessageType.VIDEO) {
                VideoUploadManager.getInstance().retryVideoUpload(context, msg.id, file, null, 0, chat.id, false)
            } else {
                ImageUploadManager.getInstance().retryImageUpload(context, msg.id, file, chat.id, false, msg.isBurnAfterRead, ReloadMessagesAction(scope, chat, localRepo, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide))
            }
        } else {
            Toast.makeText(context, "本地文件已丢失", Toast.LENGTH_SHORT).show()
        }
    }
}
