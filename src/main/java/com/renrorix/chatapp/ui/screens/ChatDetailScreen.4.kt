package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.util.VoicePlayManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is part of the ChatDetailScreen top-level functions. It holds the message item
// helpers for state reads and writes, sender lookups, and voice playback toggling.
private fun flagValue(state: MutableState<Boolean>) = state.value
private fun setFlagValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun sendSenderUser(message: Message, onReply: (User, String) -> Unit, otherUserName: String) {
    // An empty sender name falls back to otherUserName, and the text argument is always an empty
    // string.
    onReply(User(message.senderId, message.senderName.ifEmpty { otherUserName }, message.senderAvatar), "")
}

private fun sendSenderUserAlt(message: Message, onForward: (User, String) -> Unit, otherUserName: String) {
    onForward(User(message.senderId, message.senderName.ifEmpty { otherUserName }, message.senderAvatar), "")
}

private fun invokeWithMessage(onTransfer: (Message) -> Unit, message: Message) {
    onTransfer(message)
}

private fun isPlayingValue(state: MutableState<Boolean>) = state.value
private fun setPlayingValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun progressValue(state: MutableState<Int>) = state.value
private fun setProgressValue(state: MutableState<Int>, value: Int) { state.value = value }

private fun togglePlay(
    cs: CoroutineScope,
    isPlayingState: MutableState<Boolean>,
    playProgressState: MutableState<Int>,
    localRepository: LocalMessageRepository,
    message: Message,
    voiceUrl: String
) {
    // Stopping happens right away, but starting first waits for the voice lookup before it changes
    // any state.
    if (isPlayingValue(isPlayingState)) {
        VoicePlayManager.stop()
        setPlayingValue(isPlayingState, false)
        setProgressValue(playProgressState, 0)
    } else {
        cs.launch {
            // Prefer a locally cached copy of the voice file, fall back to the remote URL
            val localPath = localRepository.downloadVoiceIfNeeded(message.id, voiceUrl)
            val uri = localPath ?: voiceUrl
            setProgressValue(playProgressState, 0)
            // Both flags are set only after the lookup returns, so the item still reads as not
            // playing while the file downloads.
            setPlayingValue(isPlayingState, true)
            VoicePlayManager.play(
                message.id,
                uri,
                { setProgressValue(playProgressState, it) },
                {
                    // On completion, the state goes back to the same values the stop branch sets,
                    // with progress reset to 0.
                    setPlayingValue(isPlayingState, false)
                    setProgressValue(playProgressState, 0)
                }
            )
        }
    }
}
