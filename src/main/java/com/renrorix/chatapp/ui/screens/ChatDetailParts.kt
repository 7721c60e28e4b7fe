/*
 * Builds small Compose pieces and string helpers for a chat conversation view. MediaOptionItem
 * draws a tappable tile with a drawable or a text glyph. TimeSeparator, shouldShowTime and
 * formatPreciseTime all read a message's sendTime through TimeFormat.parseTime, and each falls
 * back in its own way when parsing fails. MessageActionMenu builds its action list from
 * message.isSelf and sends each tap to a caller callback chosen by the action's label, then calls
 * onDismiss. formatVideoTime is a plain millisecond-to-clock formatter.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.ui.util.TimeFormat
import java.util.Date
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.LocalContext
import com.renrorix.chatapp.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Chat detail screen helpers: the media option item, the time separator, the video
// time formatter, the check that decides whether a time label should be shown between
// messages, the message action menu and the precise time formatter.
@Composable
fun MediaOptionItem(
    label: String,
    icon: String = "",
    iconRes: Int = 0,
    onClick: () -> Unit = {}
) {
    // Padding comes before clickable, so the 24dp end gap lies outside the touch area; the tile
    // and its caption are one target.
    Column(
        modifier = Modifier.padding(end = 24.dp).clickable { onClick() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(
            modifier = Modifier.size(60.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color.White
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // An iconRes of 0 means no drawable, so the text glyph is drawn instead.
                if (iconRes != 0) {
                    Image(
                        painter = painterResource(id = iconRes),
                        contentDescription = label,
                        modifier = Modifier.size(32.dp)
                    )
                } else {
                    // The glyph is icon, or else the label's first character, so a call with no
                    // icon and no iconRes needs a non-empty label or first() throws.
                    Text(
                        text = icon.ifEmpty { label.first().toString() },
                        color = Color(0xFF666666),
                        fontSize = 28.sp
                    )
                }
            }
        }
        Text(
            text = label,
            color = Color(0xFF666666),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}

@Composable
fun TimeSeparator(sendTime: String) {
    // Keyed only on sendTime, so the Date() here is taken once and the label does not refresh as
    // the clock moves; an unparseable sendTime is shown raw.
    val displayTime = remember(sendTime) {
        val date = TimeFormat.parseTime(sendTime) ?: return@remember sendTime
        TimeFormat.formatSeparator(date, Date())
    }
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = displayTime,
            color = Color(0xFF999999),
            fontSize = 12.sp
        )
    }
}

/**
 * Integer division truncates and minutes are not wrapped into hours: 125_999 ms gives 125 s and
 * "2:05", and 3_600_000 ms gives "60:00".
 */
fun formatVideoTime(ms: Long): String {
    val totalSec = ms / 1000
    val min = totalSec / 60
    val sec = totalSec % 60
    return String.Companion.format("%d:%02d", min, sec)
}

/** 与上一条消息相比，是否应在当前条之前显示时间分隔线 */
fun shouldShowTime(current: Message, previous: Message?): Boolean {
    // The first message always gets a separator.
    if (previous == null) return true
    // If the current time can't be parsed, no separator is shown; if only the previous one fails,
    // a separator is shown.
    val currentDate = TimeFormat.parseTime(current.sendTime) ?: return false
    val previousDate = TimeFormat.parseTime(previous.sendTime) ?: return true
    if (!TimeFormat.isSameDay(currentDate, previousDate)) return true
    // The threshold is 300_000 ms and the comparison is inclusive: messages at 10:00:00 and
    // 10:05:00 on the same day get a separator, and 10:04:59 does not. A negative gap from
    // out-of-order times never shows one.
    val gap = currentDate.time - previousDate.time
    return gap >= 5 * 60 * 1000
}

@Composable
fun MessageActionMenu(message: Message, onCopy: () -> Unit = {}, onForward: () -> Unit = {}, onRecall: () -> Unit = {}, onMultiSelect: () -> Unit = {}, onQuote: () -> Unit = {}, onDelete: () -> Unit = {}, onDismiss: () -> Unit = {}): Unit {
    val context = LocalContext.current
    // The list is rebuilt on every recomposition. Only the sender's own messages get the recall
    // entry, so there are 6 or 5 actions, which chunk into rows of 3+3 or 3+2.
    val actions = mutableListOf<MessageAction>()
    actions.add(MessageAction("复制", R.drawable.ic_copy))
    actions.add(MessageAction("转发", R.drawable.ic_forward))
    if (message.isSelf) {
        actions.add(MessageAction("撤回", R.drawable.ic_recall))
    }
    actions.add(MessageAction("多选", R.drawable.ic_multiselect))
    actions.add(MessageAction("引用", R.drawable.ic_quote))
    actions.add(MessageAction("删除", R.drawable.ic_delete))
    Column(modifier = Modifier
        .width(180.dp).background(Color(0xFF4C4C4C), RoundedCornerShape(8.dp)).padding(horizontal = 6.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // 每行最多 3 个操作
        val rowActionsList = actions.chunked(3)
        for (rowActions in rowActionsList) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                for (action in rowActions) {
                    // Keying on every callback and the action rebuilds the lambda whenever any
                    // handler changes. Here the matched handler runs before onDismiss.
                    val onClick = remember(onCopy, action, onForward, onRecall, onMultiSelect, onQuote, onDelete, onDismiss) { 
                        {
                            // Dispatch matches the exact label text, so a label that fits no
                            // branch only dismisses the menu.
                            when (action.label) {
                                "复制" -> onCopy()
                                "转发" -> onForward()
                                "撤回" -> onRecall()
                                "多选" -> onMultiSelect()
                                "引用" -> onQuote()
                                "删除" -> onDelete()
                            }
                            onDismiss()
                            // The explicit Unit keeps the lambda typed as () -> Unit for
                            // clickable.
                            Unit
                        }
                    }
                    // Here clickable comes before padding, so the padding is inside each action's
                    // touch target.
                    Column(modifier = Modifier
                        .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(painter = painterResource(action.iconId), contentDescription = action.label, modifier = Modifier.size(22.dp), tint = Color.White)
                        Text(text = action.label, modifier = Modifier.padding(top = 3.dp), color = Color.White, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * The label is both the displayed text and the key MessageActionMenu matches on to pick a
 * callback.
 */
private data class MessageAction(
    val label: String,
    @param:DrawableRes val iconId: Int
)

// Closes the menu first, then runs the handler that matches the action's label.
private fun onMessageActionClick(
    onDismiss: () -> Unit,
    action: MessageAction,
    onCopy: () -> Unit,
    onForward: () -> Unit,
    onRecall: () -> Unit,
    onMultiSelect: () -> Unit,
    onQuote: () -> Unit,
    onDelete: () -> Unit
) {
    onDismiss()
    when (action.label) {
        "复制" -> onCopy()
        "转发" -> onForward()
        "撤回" -> onRecall()
        "多选" -> onMultiSelect()
        "引用" -> onQuote()
        "删除" -> onDelete()
    }
}

/**
 * An unparseable sendTime is returned unchanged.
 */
fun formatPreciseTime(sendTime: String): String {
    val date = TimeFormat.parseTime(sendTime) ?: return sendTime
    val target = Calendar.getInstance().apply { time = date }
    val now = Calendar.getInstance()
    // The year is left out only when the message falls in the current calendar year of the default
    // time zone.
    val pattern = if (target.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
        "MM-dd HH:mm:ss"
    } else {
        "yyyy-MM-dd HH:mm:ss"
    }
    // A new formatter is made on each call, using the device's default locale.
    return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
