/*
 * Handles a fired alarm broadcast. It looks up the alarm and disables it when it has no repeat
 * days. Unless the broadcast is more than ten minutes late, it then takes the CPU wake lock,
 * closes system dialogs, starts the alarm screen and records an analytics event. The registrar
 * reschedules after every broadcast, even when the alarm is missing or handling throws.
 */
package com.nordetra.nightclock.alarm

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import analytics.AnalyticsEvent
import com.nordetra.nightclock.NightclockApplication
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.asNightclockApplication
import com.nordetra.nightclock.content.AlarmStore
import com.nordetra.nightclock.flavor.AlarmActivity

class AlarmReceiver : BroadcastReceiver() {

    @SuppressLint("InlinedApi")
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id reads as -1; when the store returns null for it, the finally block still
        // reschedules.
        val alarmId = intent.getLongExtra("extra_alarm_id", -1)

        try {
            val alarm = AlarmStore.getInstance(context).getAlarm(alarmId) ?: return
            handleAlarm(context, intent, alarm)
        } finally {
            context.asNightclockApplication().alarmRegistrar.reschedule()
        }
    }

    private fun handleAlarm(context: Context, intent: Intent, alarm: Alarm) {
        // Disabling comes before the lateness check, so a late one-shot alarm is still switched
        // off.
        if (!alarm.repeat.isAnyEnabled()) {
            // Disable non recurring alarms
            alarm.isEnabled = false
            val values = ContentValues()
            values.put("enabled", 0)
            // broadcastChange is false here because the finally block already reschedules; it
            // waits for the write, so that the reschedule finds the alarm disabled.
            AlarmStore.getInstance(context).updateAlarmValues(alarm.alarmId, values, broadcastChange = false).toBlocking().single()
        }

        // 10 * 60 * 1000 = 600000 ms. A missing time extra reads as 0, so that broadcast counts as
        // late and starts nothing.
        if (System.currentTimeMillis() > intent.getLongExtra("extra_alarm_time", 0) + 10 * 60 * 1000L) {
            return
        }

        // The wake lock is taken before the activity starts so that the CPU stays awake while it
        // launches; if nothing else frees the lock, the watchdog in AlarmAlertWakeLock does.
        AlarmAlertWakeLock.acquireCpuLock(context)

        context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        val freeIntent = Intent(context, AlarmActivity::class.java)
        freeIntent.putExtras(intent.extras)
        freeIntent.addFlags(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) INTENT_ALARM_TRIGGERED_FLAGS_V21 else INTENT_ALARM_TRIGGERED_FLAGS_V16)
        context.startActivity(freeIntent)

        trackAlarmFired(context, alarm)
    }

    private fun trackAlarmFired(context: Context, alarm: Alarm) {
        // No event is sent when this alarm's id matches the stored snoozed alarm id.
        if (AppPreferences.getInstance(context).snoozedAlarmId.get() != alarm.alarmId) {
            // isOneTime is checked before the repeat days, and an alarm that is neither one-time
            // nor repeating is tracked as "none".
            val oneTime = if (alarm.isOneTime) "one-time" else if (alarm.repeat.isAnyEnabled()) "repeating" else "none"
            NightclockApplication.getTracker(context).track(AnalyticsEvent("Alarm", "fired").putAttribute("Repeat", oneTime))
        }
    }

    companion object {

        @SuppressLint("InlinedApi")
        private const val INTENT_ALARM_TRIGGERED_FLAGS_V16 = (Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

        @SuppressLint("InlinedApi")
        private const val INTENT_ALARM_TRIGGERED_FLAGS_V21 = (Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                or INTENT_ALARM_TRIGGERED_FLAGS_V16)
    }
}
