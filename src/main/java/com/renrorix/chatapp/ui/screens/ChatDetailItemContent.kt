package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Friend
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope
import android.content.Context

/**
 * Renders one chat row: an optional time separator, then the message, with each row action wired
 * to the shared screen state.
 */
class ChatDetailItemContent(
    private val items: List<Any>,
    private val messages: MutableState<List<Message>>,
    private val chat: Chat,
    private val onForward: (Message) -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val onFriendDetail: ((Friend?, Friend) -> Unit)?,
    private val onGroupDetail: ((GroupChat) -> Unit)?,
    private val onPostDetail: ((com.renrorix.chatapp.data.CampusPost) -> Unit)?,
    private val scope: CoroutineScope,
    private val selectedMessages: MutableState<Set<String>>,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val previewMessage: MutableState<Message?>,
    private val burnPreviewMessage: MutableState<Message?>,
    private val burnCountdown: MutableState<Int>,
    private val burnedPreviewMessage: MutableState<Message?>,
    private val localRepo: LocalMessageRepository,
    private val context: Context,
    private val quoteMessage: MutableState<Message?>,
    private val inputText: MutableState<String>,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val suppressKeyboardHide: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every entry of items must be a Message. Any other type throws ClassCastException.
        val message = items[index] as Message
        // The previous message is taken from messages.value, not items, so both lists must share
        // order and indexing. Index 0 yields null.
        val prevMessage = messages.value.getOrNull(index - 1)
        val showTime = shouldShowTime(message, prevMessage)
        Column {
            if (showTime) {
                TimeSeparator(message.sendTime)
            }
            // Handlers in remember keep one instance across recompositions while their keys are
            // equal. Those keyed on message are rebuilt when the row shows another message, and
            // unwrapped ones are rebuilt on every recomposition. isSelected and isMultiSelectMode
            // read state, so selection changes recompose the row.
            MessageItem(
                message = message,
                currentUserId = "我",
                currentUserName = chat.user.name,
                onPreviewChange = remember { previewHandler(previewMessage) },
                onBurnPreviewChange = burnPreviewHandler(scope, burnPreviewMessage, burnCountdown),
                onBurnedPreviewChange = remember { burnedPreviewDismiss(burnedPreviewMessage) },
                onDeleteMessage = deleteHandler(scope, localRepo),
                onCopy = copyAction(context, message),
                onForward = remember(onForward, message) { forwardAction(onForward, message) },
                onRecallMessage = recallAction(scope, message, context, localRepo, chat),
                onToggleSelect = remember(message) { selectAction(message, isMultiSelectMode, selectedMessages) },
                onQuote = remember(message, keyboardController) { quoteAction(message, keyboardController, quoteMessage) },
                onRevoke = revokeAction(scope, message, chat, localRepo, context),
                onMentionUser = remember { insertMentionAction(inputText) },
                onLoadMore = loadMoreAction(context, chat, scope, localRepo, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide),
                onEnableDebugMode = remember(chat) { openChatAction(chat) },
                isSelected = selectedMessages.value.contains(message.id),
                isMultiSelectMode = isMultiSelectMode.value,
                onLongClick = remember(message) { toggleSelectAction(message, selectedMessages) },
                onFriendDetail = onFriendDetail,
                onGroupDetail = onGroupDetail,
                onPostDetail = onPostDetail,
                scope = scope
            )
        }
    }
}
