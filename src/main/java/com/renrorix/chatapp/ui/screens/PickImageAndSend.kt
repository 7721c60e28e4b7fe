/*
 * Copies a picked image URI to a .jpg file, uploads and sends it on the IO dispatcher, and shows a
 * short toast if any step left an error.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.renrorix.chatapp.data.Message

import kotlin.jvm.internal.Ref

internal suspend fun pickImageAndSend(
    uri: Uri, context: Context, messages: SnapshotStateList<Message>,
    isLoading: MutableState<Boolean>, lastMessageId: MutableState<String>
) {
    // Shared error slot: uploadImageAndSend writes its failures here instead of throwing, and
    // exceptions caught below also land here.
    val errMsg = Ref.ObjectRef<String?>()
    try {
        val file = uriToFile(context, uri, ".jpg")
        // A null file skips the upload and leaves errMsg empty, so no toast is shown.
        if (file != null) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                uploadImageAndSend(file, errMsg, messages, context, isLoading, lastMessageId)
            }
        }
    } catch (e: Exception) { errMsg.element = e.message }
    if (errMsg.element != null) {
        Toast.makeText(context, "图片发送失败: ${errMsg.element}", Toast.LENGTH_SHORT).show()
    }
}
