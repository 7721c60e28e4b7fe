package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.ui.util.TimeFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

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
    // A label outside these six still closes the menu but runs no handler.
    when (action.label) {
        "复制" -> onCopy()
        "转发" -> onForward()
        "撤回" -> onRecall()
        "多选" -> onMultiSelect()
        "引用" -> onQuote()
        "删除" -> onDelete()
    }
}

fun formatPreciseTime(sendTime: String): String {
    // Text that cannot be parsed is shown unchanged rather than dropped.
    val date = TimeFormat.parseTime(sendTime) ?: return sendTime
    val target = Calendar.getInstance().apply { time = date }
    val now = Calendar.getInstance()
    // The year is shown only when the time falls outside the current calendar year.
    val pattern = if (target.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
        "MM-dd HH:mm:ss"
    } else {
        "yyyy-MM-dd HH:mm:ss"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
