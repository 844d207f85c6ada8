package com.nordetra.nightclock.alarm

import rx.Observable

interface AlarmService {

    val alarmChanges: Observable<Unit>

    val nextAlarmDescription: String?

    /**
     * Gets the epoch time in milliseconds for the next scheduled alarm.
     */
    val nextTriggerTime: Long

    val isActive: Boolean

    fun dismiss()

    fun snooze()

    fun updateAlarm(alarm: Alarm, position: Int)

    companion object
}
