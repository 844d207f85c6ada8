package com.nordetra.nightclock.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import com.nordetra.nightclock.AppPreferences
import org.jetbrains.anko.alarmManager
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager

abstract class AbstractAlarmScheduler(protected val context: Context) : AlarmScheduler {
    private val settings = AppPreferences.getInstance(context).alarmUpcomingNotification

    override fun scheduleAlarm(alarm: Alarm) {
        val alarmIntent = AlarmScheduler.createAlarmIntent(context, alarm, alarm.nextTriggerTime)
        val nextTrigger = alarm.nextTriggerTime
        val timeAtSixAm = AlarmIntents.getPreviousSixAm(nextTrigger)

        // Too early to set the platform alarm: queue a reschedule shortly after the cutoff instead.
        if (timeAtSixAm > System.currentTimeMillis()) {
            // Fires 5 s after the cutoff. Until then, any pending platform alarm is cleared and 0
            // marks the indicator as empty.
            AlarmInitReceiver.scheduleReschedule(context, timeAtSixAm + 5000)
            cancelAll()
            updateNextAlarmIndicator(0)
        } else {
            setPlatformAlarm(alarm, alarm.nextTriggerTime, alarmIntent)
            scheduleUpcomingNotification(alarm)
            updateNextAlarmIndicator(nextTrigger)
        }
    }

    private fun scheduleUpcomingNotification(alarm: Alarm) {
        // Runs only when settings.get() is true.
        if (settings.get()) {
            // One hour before the trigger. If that moment has already passed, the notification is
            // shown at once instead of scheduled.
            val notificationTime = alarm.nextTriggerTime - DateUtils.HOUR_IN_MILLIS
            if (notificationTime <= System.currentTimeMillis()) {
                UpcomingAlarmReceiver.showUpcomingNotification(context, alarm)
            } else {
                // RTC does not wake the device, so the notification may wait until the device is
                // next awake. FLAG_UPDATE_CURRENT replaces the id of an earlier alarm's notice.
                context.alarmManager.set(AlarmManager.RTC, notificationTime,
                        PendingIntent.getBroadcast(context, 0, context.intentFor<UpcomingAlarmReceiver>()
                                .setAction("ACTION_SHOW_NOTIFICATION").putExtra("extra_alarm_id", alarm.alarmId),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                // Same notification id that cancelAll clears.
                context.notificationManager.cancel(10231)
            }
        }
    }

    override fun cancelAll() {
        // Matches the PendingIntent from createAlarmIntent, since extras and flags are ignored
        // when matching, so this cancels the scheduled alarm.
        val sender = PendingIntent.getBroadcast(context, 0,
                Intent(context, AlarmReceiver::class.java), 0)
        context.alarmManager.cancel(sender)
        // The scheduled upcoming notice goes too, along with a notice already shown.
        context.alarmManager.cancel(PendingIntent.getBroadcast(context, 0,
                context.intentFor<UpcomingAlarmReceiver>().setAction("ACTION_SHOW_NOTIFICATION"), 0))
        context.notificationManager.cancel(10231)
    }
}
