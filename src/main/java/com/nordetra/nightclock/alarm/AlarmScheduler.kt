package com.nordetra.nightclock.alarm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** This is a helper object for scheduling upcoming alarms with Android's AlarmManager. */
interface AlarmScheduler {
    /**
     * Compute next alarm and arrange for the phone to set it.
     */
    fun scheduleAlarm(alarm: Alarm)

    /**
     * Cancel any scheduled alarm.
     */
    fun cancelAll()

    /**
     * Return system descriptions of next alarm, or an empty string if none.
     */
    val nextAlarmText: String?

    fun updateNextAlarmIndicator(nextTrigger: Long)

    /**
     * Subclasses choose which AlarmManager call sets the alarm.
     */
    fun setPlatformAlarm(alarm: Alarm, triggerTime: Long, operation: PendingIntent)

    companion object {

        fun createAlarmIntent(context: Context, alarm: Alarm,
                              scheduledAlarmTime: Long): PendingIntent {
            // Request code 0 and a fixed component mean every alarm shares one PendingIntent,
            // because extras do not count when intents are matched. FLAG_UPDATE_CURRENT replaces
            // the previous id and time.
            return PendingIntent.getBroadcast(context, 0,
                    Intent(context, AlarmReceiver::class.java)
                            .putExtra("extra_alarm_id", alarm.alarmId)
                            .putExtra("extra_alarm_time", scheduledAlarmTime),
                    PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
