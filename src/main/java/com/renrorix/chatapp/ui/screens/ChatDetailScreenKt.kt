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

// This file holds part of the chat detail screen's top-level functions. It covers
// the media option item, the time separator, the video time formatter and the
// check that decides whether a time label should be shown between messages.
@Composable
fun MediaOptionItem(
    label: String,
    icon: String = "",
    iconRes: Int = 0,
    onClick: () -> Unit = {}
) {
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
                if (iconRes != 0) {
                    Image(
                        painter = painterResource(id = iconRes),
                        contentDescription = label,
                        modifier = Modifier.size(32.dp)
                    )
                } else {
                    // With no icon and no iconRes, label must be non-empty, since first() throws
                    // on an empty string.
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
    val displayTime = remember(sendTime) {
        // The key is sendTime alone, so "now" is taken once per sendTime and the label is not
        // refreshed as time passes; unparsable text is shown unchanged.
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

fun formatVideoTime(ms: Long): String {
    // Integer division drops leftover milliseconds and minutes are not capped at 60, e.g. 3723999
    // ms gives "62:03".
    val totalSec = ms / 1000
    val min = totalSec / 60
    val sec = totalSec % 60
    return String.Companion.format("%d:%02d", min, sec)
}

/** 与上一条消息相比，是否应在当前条之前显示时间分隔线 */
fun shouldShowTime(current: Message, previous: Message?): Boolean {
    if (previous == null) return true
    // A current time that cannot be parsed never gets a separator, while an unparsable previous
    // time forces one on the next line.
    val currentDate = TimeFormat.parseTime(current.sendTime) ?: return false
    val previousDate = TimeFormat.parseTime(previous.sendTime) ?: return true
    // A change of calendar day shows a separator even when the gap is under five minutes.
    if (!TimeFormat.isSameDay(currentDate, previousDate)) return true
    val gap = currentDate.time - previousDate.time
    // The gap is five minutes, 300000 ms, so a gap of exactly five minutes already shows a
    // separator.
    return gap >= 5 * 60 * 1000
}
