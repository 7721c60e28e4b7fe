/*
 * Retries a failed media upload from the file path stored in the message's content. Videos go to
 * the video upload manager, and every other type goes to the image manager. The image manager also
 * gets a RetryImageDone callback built from this screen's scope, repository, list state and
 * mutable states, so the screen can refresh after a successful retry. If the local file no longer
 * exists, nothing is retried and a toast is shown instead.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.MessageType
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.ui.components.ImageUploadManager
import com.renrorix.chatapp.ui.components.VideoUploadManager
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class RetryFailedUploadAction(
    private val context: Context,
    private val group: GroupChat,
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository,
    private val listState: LazyListState,
    private val isInitialLoadState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val messagesState: MutableState<List<Message>>,
    private val suppressKeyboardHideState: MutableState<Boolean>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // Content is treated here as a local file path, not a URL, so the File is built from it
        // directly.
        val file = File(msg.content)
        if (file.exists()) {
            if (msg.type == MessageType.VIDEO) {
                // Unlike the image branch, the video retry gets no success callback, so none of
                // the screen states are handed to it.
                VideoUploadManager.getInstance().retryVideoUpload(
                    context,
                    msg.id,
                    file,
                    null,
                    0,
                    group.id,
                    true
                )
            } else {
                // The burn-after-read flag is carried over from the failed message, so the retried
                // upload keeps it.
                ImageUploadManager.getInstance().retryImageUpload(
                    context,
                    msg.id,
                    file,
                    chatId = group.id,
                    isGroup = true,
                    isBurnAfterRead = msg.isBurnAfterRead,
                    onSuccess = RetryImageDone(
                        scope = scope,
                        localRepo = localRepo,
                        group = group,
                        listState = listState,
                        isInitialLoadState = isInitialLoadState,
                        isLoadingState = isLoadingState,
                        messagesState = messagesState,
                        suppressKeyboardHideState = suppressKeyboardHideState
                    )
                )
            }
        } else {
            Toast.makeText(context, "本地文件已丢失", Toast.LENGTH_SHORT).show()
        }
    }
}
