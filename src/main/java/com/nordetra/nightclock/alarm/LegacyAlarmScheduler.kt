/*
 * Schedules a device-waking RTC alarm and maintains the next-alarm indicator itself.
 * updateNextAlarmIndicator sends the ALARM_CHANGED broadcast and writes the formatted next time
 * into the system next_alarm_formatted setting, which nextAlarmText reads back.
 */
package com.nordetra.nightclock.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.format.DateUtils
import org.jetbrains.anko.alarmManager

open class LegacyAlarmScheduler(context: Context) : AbstractAlarmScheduler(context) {

    override fun setPlatformAlarm(alarm: Alarm, triggerTime: Long, operation: PendingIntent) {
        context.alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, operation)
    }

    override val nextAlarmText: String?
        get() {
            val nextAlarm = Settings.System.getString(context.contentResolver, Settings.System.NEXT_ALARM_FORMATTED)
            return nextAlarm ?: ""
        }

    override fun updateNextAlarmIndicator(nextTrigger: Long) {
        // A trigger of 0, which AbstractAlarmScheduler passes when it defers scheduling, clears
        // the indicator: the broadcast carries alarmSet false and the setting becomes an empty
        // string.
        if (nextTrigger == 0L) {
            sendAlarmChangedBroadcast(false)
            updateNextAlarmSetting(0)
        } else {
            sendAlarmChangedBroadcast(true)
            updateNextAlarmSetting(nextTrigger)
        }
    }

    private fun sendAlarmChangedBroadcast(alarmSet: Boolean) {
        val intent = Intent("android.intent.action.ALARM_CHANGED")
        intent.putExtra("alarmSet", alarmSet)
        context.sendBroadcast(intent)
    }

    private fun updateNextAlarmSetting(nextAlarmTime: Long) {
        // Gives the abbreviated weekday and the time in the device locale; any non-positive time
        // writes an empty string.
        val timeString = if (nextAlarmTime > 0)
            DateUtils.formatDateTime(context, nextAlarmTime,
                    DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY)
        else
            ""
        Settings.System.putString(context.contentResolver, "next_alarm_formatted", timeString)
    }
}
