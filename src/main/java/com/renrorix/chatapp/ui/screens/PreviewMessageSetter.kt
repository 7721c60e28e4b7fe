/*
 * Adapts a nullable message state into a (Message) -> Unit callback that stores the given message
 * as the current preview.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message

/** 将消息赋值给预览状态的 lambda */
class PreviewMessageSetter(
    private val previewMessage: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        previewMessage.value = msg
    }
}
