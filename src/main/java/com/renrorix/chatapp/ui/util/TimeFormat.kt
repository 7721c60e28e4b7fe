/*
 * Parses and formats chat timestamps in the device's default time zone. parseTime turns stored
 * strings into Date values. The is* helpers compare calendar days and years, and formatSeparator
 * and formatConversationTime choose a label from those comparisons. nowString and fromTimestamp
 * produce the same "yyyy-MM-dd HH:mm:ss" form that parseTime tries first, so their output parses
 * back. The SimpleDateFormat instances are created once and shared by every call.
 */
package com.renrorix.chatapp.ui.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeFormat {
    // 统一使用系统默认时区（用户本地时区）
    private val localTimeZone = TimeZone.getDefault()

    private val fullFormatLocal = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply { timeZone = localTimeZone }
    private val timeFormatLocal = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = localTimeZone }
    private val monthDayTimeFormatLocal = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).apply { timeZone = localTimeZone }
    private val yearMonthDayTimeFormatLocal = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).apply { timeZone = localTimeZone }
    private val dateOnlyFormatLocal = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { timeZone = localTimeZone }

    /**
     * 解析时间字符串。
     * 支持：
     *  - 完整格式 "yyyy-MM-dd HH:mm:ss"
     *  - 仅时间格式 "HH:mm"（按今天的日期补全）
     * 返回解析后的 Date，解析失败返回 null。
     */
    fun parseTime(sendTime: String): Date? {
        if (sendTime.isBlank()) return null
        try {
            return fullFormatLocal.parse(sendTime)
        } catch (e: Exception) {
            try {
                // Only the hour and minute from this parse are kept; the date part comes from
                // today's Calendar.
                val timeOnlyFmt = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
                    timeZone = localTimeZone
                }
                val today = Calendar.getInstance()
                val parsed = timeOnlyFmt.parse(sendTime) ?: return null
                val pc = Calendar.getInstance().apply { time = parsed }
                // For "09:30" the result is today at 09:30:00.000 local time; seconds and
                // milliseconds are zeroed so equal inputs give equal dates.
                today.apply {
                    set(Calendar.HOUR_OF_DAY, pc.get(Calendar.HOUR_OF_DAY))
                    set(Calendar.MINUTE, pc.get(Calendar.MINUTE))
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                return today.time
            } catch (e2: Exception) {
                return null
            }
        }
    }

    fun isSameDay(a: Date, b: Date): Boolean {
        val ca = Calendar.getInstance().apply { time = a }
        val cb = Calendar.getInstance().apply { time = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
                ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }

    fun isYesterday(target: Date, now: Date = Date()): Boolean {
        val ct = Calendar.getInstance().apply { time = target }
        val cn = Calendar.getInstance().apply { time = now }
        // Moves target forward one day and checks whether it lands on now's calendar day;
        // Calendar.add rolls over the year, so the last day of a year counts as yesterday on the
        // first day of the next.
        val yesterday = Calendar.getInstance().apply {
            time = ct.time
            add(Calendar.DAY_OF_YEAR, 1)
        }
        return yesterday.get(Calendar.YEAR) == cn.get(Calendar.YEAR) &&
                yesterday.get(Calendar.DAY_OF_YEAR) == cn.get(Calendar.DAY_OF_YEAR)
    }

    fun isSameYear(target: Date, now: Date = Date()): Boolean {
        val ct = Calendar.getInstance().apply { time = target }
        val cn = Calendar.getInstance().apply { time = now }
        return ct.get(Calendar.YEAR) == cn.get(Calendar.YEAR)
    }

    fun nowString(): String {
        return fullFormatLocal.format(Calendar.getInstance().time)
    }

    /**
     * timestamp is epoch milliseconds, as Date(Long) expects.
     */
    fun fromTimestamp(timestamp: Long): String {
        val date = Date(timestamp)
        return fullFormatLocal.format(date)
    }

    fun formatSeparator(current: Date, previous: Date?): String {
        val now = Date()

        // The year test runs first, so a time from the previous year shows the full date even when
        // it was yesterday; days are compared with now.
        return when {
            !isSameYear(current, now) -> yearMonthDayTimeFormatLocal.format(current)
            isSameDay(current, now) -> timeFormatLocal.format(current)
            isYesterday(current, now) -> "昨天 ${timeFormatLocal.format(current)}"
            else -> monthDayTimeFormatLocal.format(current)
        }
    }

    fun formatConversationTime(sendTime: String): String {
        // Blank or unparseable input yields an empty label.
        val date = parseTime(sendTime) ?: return ""
        val now = Date()
        val c = Calendar.getInstance().apply { time = date }

        // Here yesterday is tested before the year, so "昨天" also shows across a year boundary.
        // Older dates in the same year render as month/day without zero padding, such as "3/7";
        // MONTH is zero-based, hence the +1.
        return when {
            isSameDay(date, now) -> timeFormatLocal.format(date)
            isYesterday(date, now) -> "昨天"
            isSameYear(date, now) -> {
                "${c.get(Calendar.MONTH) + 1}/${c.get(Calendar.DAY_OF_MONTH)}"
            }
            else -> {
                "${c.get(Calendar.YEAR)}/${c.get(Calendar.MONTH) + 1}/${c.get(Calendar.DAY_OF_MONTH)}"
            }
        }
    }
}
