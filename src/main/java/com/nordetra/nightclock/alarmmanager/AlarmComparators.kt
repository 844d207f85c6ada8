/*
 * Orders alarms by hour, then minute, then alarm id, and tests whether two alarms share an id or
 * share the fields that are compared for display. The sorted-list callback in the adapter
 * delegates to these three functions.
 */
package com.nordetra.nightclock.alarmmanager

import com.nordetra.nightclock.alarm.Alarm

object AlarmComparators {

    private object HourSelector : Function1<Alarm, Int> {
        override fun invoke(alarm: Alarm): Int = alarm.hour
    }

    private object MinuteSelector : Function1<Alarm, Int> {
        override fun invoke(alarm: Alarm): Int = alarm.minute
    }

    private object IdSelector : Function1<Alarm, Long> {
        override fun invoke(alarm: Alarm): Long = alarm.alarmId
    }

    /**
     * The id breaks ties, so two alarms both set for 07:30 are ordered by id, and compare returns
     * zero only when the ids also match.
     */
    private val comparator: Comparator<Alarm> = compareBy(HourSelector, MinuteSelector, IdSelector)

    fun compareAlarms(lhs: Alarm, rhs: Alarm): Int = comparator.compare(lhs, rhs)

    fun hasSameContents(lhs: Alarm, rhs: Alarm): Boolean = lhs.isEnabled == rhs.isEnabled &&
            lhs.repeat.enabledMask == rhs.repeat.enabledMask &&
            lhs.skipUntil == rhs.skipUntil &&
            lhs.label == rhs.label &&
            lhs.hour == rhs.hour &&
            lhs.minute == rhs.minute

    fun hasSameId(lhs: Alarm, rhs: Alarm): Boolean = lhs.alarmId == rhs.alarmId
}
