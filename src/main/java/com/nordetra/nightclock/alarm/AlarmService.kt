package com.nordetra.nightclock.alarm

import bt.e_2

interface AlarmService {

    fun getAlarmChanges(): e_2<Unit>

    fun getNextAlarmDescription(): String?

    /**
     * Gets the epoch time in milliseconds for the next scheduled alarm.
     */
    fun getNextTriggerTime(): Long

    fun isActive(): Boolean

    fun dismiss()

    fun snooze()

    fun updateAlarm(alarm: Alarm, position: Int)

    companion object
}
