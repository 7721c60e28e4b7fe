/*
 * Renders one row of the group chat's lazy message list, because the class itself is the
 * composable item lambda that receives the LazyItemScope and an index. It takes the message at
 * that index, asks shouldShowTime whether a TimeSeparator belongs above it, and then passes
 * MessageItem the message with one action object for each user gesture. Those actions are built
 * from MutableState holders and the coroutine scope that the calling screen owns. This means
 * changes to the selection, multi-select mode, quote, input text, upload state or burn and preview
 * slots reach that screen directly.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.QuoteMessage
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.UserRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every constructor argument is held for the lifetime of the instance. Only the MutableState
 * holders are re-read on each invoke, so a recomposition picks up their current values without
 * this object being rebuilt.
 */
class GroupMessageItemContent(
    private val items: List<Message>,
    private val messages: MutableState<List<Message>>,
    private val onForward: (Message) -> Unit,
    private val onFriendDetail: (User, String) -> Unit,
    private val onGroupCardClick: (String) -> Unit,
    private val onPostDetail: (String) -> Unit,
    private val friendRemarks: MutableState<Map<String, String>>,
    private val selectedMessages: MutableState<Set<String>>,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val burnPreviewMessage: MutableState<Message?>,
    private val burnCountdown: MutableState<Int>,
    private val burnedPreviewMessage: MutableState<Message?>,
    private val previewMessage: MutableState<Message?>,
    private val localRepo: LocalMessageRepository,
    private val context: Context,
    private val group: GroupChat,
    private val quoteMessage: MutableState<QuoteMessage?>,
    private val inputText: MutableState<String>,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val suppressKeyboardHide: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, because a direct get outside that range throws.
        val message = items[index]
        // The previous message is read from the messages state and not from items. getOrNull
        // returns null for index 0, so the first row has no predecessor.
        val prevMessage = messages.value.getOrNull(index - 1)

        // shouldShowTime decides from this message and its predecessor whether a time separator
        // goes above the bubble.
        val showTime = shouldShowTime(message, prevMessage)

        // The Column stacks the optional separator above the bubble, both aligned top-start.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (showTime) {
                TimeSeparator(message.sendTime)
            }
            // The display name prefers the friend remark stored under the sender id and falls back
            // to the sender's own name. Callbacks wrapped in remember keep the same instance
            // across recompositions, and when they are keyed by message or group they are rebuilt
            // once that key changes. The unwrapped actions are created fresh on every invoke.
            // Clicking a burn image starts the mark-viewed call in the background, then at once
            // opens the preview and sets the countdown to 10.
            MessageItem(
                message = message,
                selfName = "我",
                otherName = friendRemarks.value[message.senderId] ?: message.senderName,
                onMediaClick = remember { SetPreviewAction(previewMessage) },
                // 群消息按群接口标记已阅（startBurnView 调用的是单聊接口）
                onBurnImageClick = { m -> coroutineScope.launch { UserRepository.markGroupBurnMessageViewed(m.id) }; burnPreviewMessage.value = m; burnCountdown.value = 10 },
                onBurnedImageClick = remember { SetBurnedPreviewAction(burnedPreviewMessage) },
                onMessageLongClick = PlayVoiceMessageAction(coroutineScope, localRepo),
                onCopy = CopyMessageAction(context, message),
                onForward = remember(onForward, message) { { onForward(message) } },
                onRecall = RecallMessageLauncher(coroutineScope, message, context, localRepo, group),
                onMultiSelect = remember(message) { EnterMultiSelectAction(message, isMultiSelectMode, selectedMessages) },
                onQuote = remember(message) { GroupQuoteMessageAction(message, friendRemarks, quoteMessage) },
                onDelete = DeleteMessageLauncher(coroutineScope, message, group, localRepo, context),
                onReEdit = remember { InputTextUpdater(inputText) },
                onRetryUpload = RetryFailedUploadAction(
                    context,
                    group,
                    coroutineScope,
                    localRepo,
                    listState,
                    isInitialLoad,
                    isLoading,
                    messages,
                    suppressKeyboardHide
                ),
                onReplyClick = remember(group) { DeleteFailedUploadAction(group) },
                isSelected = selectedMessages.value.contains(message.id),
                isMultiSelectMode = isMultiSelectMode.value,
                onSelectToggle = remember(message) { ToggleSelectedMessageAction(message, selectedMessages) },
                onFriendDetail = onFriendDetail,
                onGroupDetail = onGroupCardClick,
                onPostDetail = onPostDetail,
                scope = coroutineScope
            )
        }
    }
}
