/*
 * Keeps an enabled flag for each of seven days, keyed by Calendar's DAY_OF_WEEK numbers, and
 * converts those flags to and from a bit mask whose bit n stands for day n. Display goes through
 * getWeekDaysFor, which reorders the same Weekday objects to start at the calendar's first day of
 * week. describe then reports every day, no day, one unbroken run of three or more, or a comma
 * list.
 */
package com.nordetra.nightclock.alarm

import android.content.res.Resources
import com.nordetra.nightclock.free.R
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedList

class RepeatDays {
    private val days = Array(7) { Weekday(it + 1) }

    /**
     * A bit mask representing which days are enabled.
     */
    var enabledMask: Int
        get() {
            // Bit positions are the calendarDay values 1..7, so bit 0 stays clear: Monday (2) and
            // Friday (6) give 4 + 64 = 68.
            return days.filter { it.isEnabled }
                    .fold(0) { mask, day -> mask or (1 shl day.calendarDay) }
        }
        set(value) {
            // Only bits 1 to 7 are read; any other bit in value is ignored.
            days.forEach { it.isEnabled = ((1 shl it.calendarDay) and value) != 0 }
        }

    fun isDayEnabled(day: Int): Boolean {
        // single throws when day is outside 1..7, since no Weekday matches.
        return days.single { it.calendarDay == day }.isEnabled
    }

    fun setDayEnabled(day: Int, enabled: Boolean) {
        days.single { it.calendarDay == day }.isEnabled = enabled
    }

    val weekDays: Array<Weekday>
        get() = getWeekDaysFor(Alarm.calendarHolder.get())

    fun getWeekDaysFor(calendar: Calendar): Array<Weekday> {
        val firstDayOfWeek = calendar.firstDayOfWeek
        // With Monday first (2), calendarDay runs 2..8 and 8 wraps to 1, so Sunday comes last; the
        // returned elements are the same objects as in days.
        return Array(7) { i ->
            var calendarDay = firstDayOfWeek + i
            if (calendarDay > 7) calendarDay -= 7
            days.first { it.calendarDay == calendarDay }
        }
    }

    /**
     * Returns whether any day of the week is enabled.
     */
    fun isAnyEnabled(): Boolean {
        return days.any { it.isEnabled }
    }

    fun describe(res: Resources): String {
        val enabledCount = days.count { it.isEnabled }
        return when {
            enabledCount == 7 -> res.getString(R.string.repeat_everyday)
            enabledCount == 0 -> res.getString(R.string.repeat_none)
            else -> {
                val all = weekDays
                describeRange(all, res) ?: all.filter { it.isEnabled }.joinToString(separator = ", ", transform = { it.getLabel(true) })
            }
        }
    }

    private fun describeRange(all: Array<Weekday>, resources: Resources): String? {
        val list = LinkedList<Weekday>()
        // State 0 is before the first enabled day, 1 is inside a run, and 2 is after it; an
        // enabled day in state 2 means a second run, so the result is null. Runs do not wrap past
        // the end of the week.
        var state = 0
        for (day in all) {
            when(state) {
                0 -> if (day.isEnabled) {
                    state = 1
                    list.add(day)
                }
                1 -> if (day.isEnabled)
                    list.add(day)
                else
                    state = 2
                2 -> if (day.isEnabled)
                    return null
            }
        }

        // Monday and Tuesday alone give null here, so describe falls back to the comma list;
        // Monday to Friday gives the range text.
        if ((state != 1 && state != 2) || list.size < 3)
            return null

        return resources.getString(R.string.repeat_range, list.first().getLabel(true), list.last().getLabel(true))
    }

    companion object {

        /**
         * Converts a mask with Monday at bit 0 through Sunday at bit 6 into a mask
         * whose bits are Calendar's DAY_OF_WEEK values.
         *
         * @param mask bit set of all days to consider
         */
        @JvmStatic
        fun toShiftedMask(mask: Int): Int {
            var shiftedMask = 0
            for (i in 0..6) {
                // Monday, bit 0, moves to bit 2 (Calendar.MONDAY); Sunday, bit 6, would reach 8
                // and goes to 1 instead.
                var shifted: Int = i + 2
                if (shifted > 7) {
                    shifted = 1
                }
                if ((1 shl i and mask) != 0) {
                    shiftedMask = shiftedMask or (1 shl shifted)
                }
            }
            return shiftedMask
        }
    }


    /**
     * @param calendarDay the integer as used by Calendar's DAY_OF_WEEK
     */
    class Weekday(val calendarDay: Int) {
        init {
            require(calendarDay in 1..7)
        }

        private var enabled = false

        var isEnabled: Boolean
            get() = enabled

            set(value) {
                enabled = value
            }

        fun getLabel(short: Boolean): String {
            // Both symbol arrays are indexed by DAY_OF_WEEK, so calendarDay picks the day's name
            // directly.
            val weekdays = if (short) symbols.shortWeekdays else symbols.weekdays
            return weekdays[calendarDay]
        }

        override fun toString(): String {
            return getLabel(false)
        }

        companion object {
            /**
             * Read once, when Weekday's companion is initialized, from a SimpleDateFormat of the
             * default locale.
             */
            private val symbols: DateFormatSymbols = SimpleDateFormat().dateFormatSymbols
        }
    }

}
