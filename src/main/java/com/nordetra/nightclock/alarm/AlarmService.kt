package com.nordetra.nightclock.alarm

import rx.Observable

interface AlarmService {

    val alarmChanges: Observable<Unit>

    val nextAlarmDescription: String?

    /**
     * Gets the epoch time in milliseconds when the snoozed alarm rings again.
     */
    val nextSnoozeTime: Long

    val isSnoozing: Boolean

    fun dismiss()

    fun reschedule()

    fun snooze(alarm: Alarm, minutes: Int)

    companion object
}
