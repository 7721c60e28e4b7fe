/*
 * Sets a message's upload progress in the observable list to a fixed 0.95.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.renrorix.chatapp.data.Message

internal fun updateUploadProgress(messages: SnapshotStateList<Message>, msg: Message) {
    updateMessageUploadProgress(messages, msg.id, 0.95f)
}
