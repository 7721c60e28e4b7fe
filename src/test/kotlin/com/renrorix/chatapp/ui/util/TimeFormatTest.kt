/*
 * Builds timestamps in the yyyy-MM-dd HH:mm:ss form from the current date and checks the label
 * that formatConversationTime gives for each age. A time today shows as HH:mm, yesterday as 昨天, an
 * earlier day this year as month/day, and an earlier year as year/month/day. Time-only, blank and
 * unreadable input are checked separately.
 */
package com.renrorix.chatapp.ui.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The time labels that the conversation list shows beside each chat. */
@RunWith(RobolectricTestRunner::class)
class TimeFormatTest {
    private val full = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Applies the changes to a Calendar set to now before formatting it, so each label depends on
     * the moment the test runs.
     */
    private fun at(configure: Calendar.() -> Unit): String =
        full.format(Calendar.getInstance().apply(configure).time)

    @Test
    fun conversationTimeLabelsByAge() {
        val today = at { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 5) }
        val yesterday = at { add(Calendar.DAY_OF_YEAR, -1); set(Calendar.HOUR_OF_DAY, 23) }
        // a day of this year that is neither today nor yesterday
        val thisYear = at {
            // On 1 or 2 January, day 1 would be today or yesterday. For example, on 2 January the
            // test uses 31 December of the same year instead, which expects 12/31.
            if (get(Calendar.DAY_OF_YEAR) > 2) set(Calendar.DAY_OF_YEAR, 1) else { set(Calendar.MONTH, Calendar.DECEMBER); set(Calendar.DAY_OF_MONTH, 31) }
        }
        // The expected label must follow the same day-of-year test as the input above.
        val expectedThisYear = if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) > 2) "1/1" else "12/31"

        assertEquals("09:05", TimeFormat.formatConversationTime(today))
        assertEquals("昨天", TimeFormat.formatConversationTime(yesterday))
        assertEquals(expectedThisYear, TimeFormat.formatConversationTime(thisYear))
        // A day in an earlier year shows its full date, with no leading zeros in the month or day.
        assertEquals("2020/3/4", TimeFormat.formatConversationTime("2020-03-04 10:00:00"))
    }

    @Test
    fun timeOnlyInputIsToday() {
        assertEquals("09:05", TimeFormat.formatConversationTime("09:05"))
    }

    @Test
    fun blankOrUnreadableInputGivesNoLabel() {
        // Empty input and input that cannot be read both give an empty label instead of failing.
        assertEquals("", TimeFormat.formatConversationTime(""))
        assertEquals("", TimeFormat.formatConversationTime("soon"))
    }
}
