/*
 * Schedules through setAlarmClock, which hands the system the next alarm time and an activity to
 * open for it, so updateNextAlarmIndicator has nothing to do. nextAlarmText reads the platform's
 * next alarm clock back instead of keeping its own copy.
 */
package com.nordetra.nightclock.alarm

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.text.format.DateUtils
import org.jetbrains.anko.alarmManager

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopAlarmScheduler(context: Context) : AbstractAlarmScheduler(context) {

    override fun setPlatformAlarm(alarm: Alarm, triggerTime: Long, operation: PendingIntent) {
        // FLAG_UPDATE_CURRENT keeps one activity PendingIntent and replaces the earlier alarm id
        // with this one.
        val showStandaloneIntent = PendingIntent.getActivity(context, 0,
                AlarmIntents.alarmIntent(context, alarm.alarmId), PendingIntent.FLAG_UPDATE_CURRENT)
        context.alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerTime, showStandaloneIntent), operation)
    }

    override fun updateNextAlarmIndicator(nextTrigger: Long) {
    }

    override val nextAlarmText: String?
        get() {
            // Describe the platform's next alarm only while it is still ahead and its cutoff has passed.
            val nextAlarmClock = context.alarmManager.nextAlarmClock
            if (nextAlarmClock != null) {
                val alarmStart = AlarmIntents.getPreviousSixAm(nextAlarmClock.triggerTime)
                val now = System.currentTimeMillis()
                // The text stays empty before the getPreviousSixAm cutoff for that trigger and
                // again after the trigger itself has passed.
                if (nextAlarmClock.triggerTime >= now && alarmStart <= now) {
                    return DateUtils.formatDateTime(context, nextAlarmClock.triggerTime,
                            DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY)
                }
            }
            return ""
        }
}
