/*
 * Builds one row of the chat detail list: an optional time separator above a MessageItem whose
 * callbacks are action objects made from the state held by the constructor. Most of that state is
 * MutableState shared with the screen, so the actions write into it and the screen recomposes.
 * invoke takes the LazyItemScope and index of the row being composed and compares the message with
 * the one before it to decide on the separator.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.QuoteMessage
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope
import android.content.Context

class ChatDetailItemContent(
    private val items: List<Any>,
    private val messages: MutableState<List<Message>>,
    private val chat: Chat,
    private val onForward: (String) -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val onFriendDetail: (User, String) -> Unit,
    private val onGroupDetail: (String) -> Unit,
    private val onPostDetail: (String) -> Unit,
    private val scope: CoroutineScope,
    private val selectedMessages: MutableState<Set<String>>,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val previewMessage: MutableState<Message?>,
    private val burnPreviewMessage: MutableState<Message?>,
    private val burnCountdown: MutableState<Int>,
    private val burnedPreviewMessage: MutableState<Message?>,
    private val localRepo: LocalMessageRepository,
    private val context: Context,
    private val quoteMessage: MutableState<QuoteMessage?>,
    private val inputText: MutableState<String>,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val suppressKeyboardHide: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every entry at this index must be a Message; any other type throws ClassCastException
        // here.
        val message = items[index] as Message
        // getOrNull gives null at index 0, so the first row has no predecessor. The row comes from
        // items but the predecessor from messages.value, so the time check only compares
        // neighbours when both lists hold the same messages in the same order.
        val prevMessage = messages.value.getOrNull(index - 1)
        val showTime = shouldShowTime(message, prevMessage)
        Column {
            if (showTime) {
                TimeSeparator(message.sendTime)
            }
            // Callbacks wrapped in remember keep one instance across recompositions and are
            // recreated only when their keys change, for example a new message for onMultiSelect
            // or onSelectToggle. Those with no keys, such as onMediaClick and onReEdit, keep the
            // first instance while the row stays in composition. Unwrapped ones, such as onRecall
            // and onRetryUpload, are new objects on each recomposition. isSelected reads
            // selectedMessages.value, so a selection change recomposes the row. selfName is a
            // fixed literal, and otherName comes from chat.user.
            MessageItem(
                message = message,
                selfName = "我",
                otherName = chat.user.name,
                onMediaClick = remember { SetPreviewAction(previewMessage) },
                onBurnImageClick = ChatDetailBurnPreviewAction(scope, burnPreviewMessage, burnCountdown),
                onBurnedImageClick = remember { SetBurnedPreviewAction(burnedPreviewMessage) },
                onMessageLongClick = PlayVoiceMessageAction(scope, localRepo),
                onCopy = CopyMessageAction(context, message),
                onForward = remember(onForward, message) { ForwardMessageAction(onForward, message) },
                onRecall = RecallMessageAction(scope, message, context, localRepo, chat),
                onMultiSelect = remember(message) { EnterMultiSelectAction(message, isMultiSelectMode, selectedMessages) },
                onQuote = remember(message, keyboardController) { QuoteMessageAction(message, keyboardController, quoteMessage) },
                onDelete = DeleteMessageClickHandler(scope, message, chat, localRepo, context),
                onReEdit = remember { InputTextSetter(inputText) },
                onRetryUpload = ChatDetailRetryAction(context, chat, scope, localRepo, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide),
                onReplyClick = remember(chat) { ChatDetailDeleteFailedAction(chat) },
                isSelected = selectedMessages.value.contains(message.id),
                isMultiSelectMode = isMultiSelectMode.value,
                onSelectToggle = remember(message) { ToggleSelectedMessageAction(message, selectedMessages) },
                onFriendDetail = onFriendDetail,
                onGroupDetail = onGroupDetail,
                onPostDetail = onPostDetail,
                scope = scope
            )
        }
    }
}
