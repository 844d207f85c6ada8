/*
 * Behaves like LegacyAlarmScheduler, except it sets the alarm with setExact so the device wakes at
 * triggerTime rather than within a window the system may batch.
 */
package com.nordetra.nightclock.alarm

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import org.jetbrains.anko.alarmManager

@TargetApi(Build.VERSION_CODES.KITKAT)
class KitKatAlarmScheduler(context: Context) : LegacyAlarmScheduler(context) {

    override fun setPlatformAlarm(alarm: Alarm, triggerTime: Long, operation: PendingIntent) {
        context.alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, operation)
    }
}
