/*
 * Shows and handles the ongoing upcoming-alarm notification. showUpcomingNotification builds it
 * with a skip action that broadcasts ACTION_SKIP back here with the alarm id. The receiver then
 * cancels the notification and skips the alarm off the main thread through AlarmUpdateTask.
 * ACTION_SHOW_NOTIFICATION loads the alarm and shows the notification.
 */
package com.nordetra.nightclock.alarm

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.text.format.DateUtils
import com.nordetra.nightclock.content.alarmStore
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.nullIfEmpty
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager

class UpcomingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras
        if (extras == null) {
            return
        }
        val alarmId: Long = extras.getLong("extra_alarm_id", -1)
        // Negative ids are ignored, including the -1 default for a missing extra.
        if (alarmId < 0) {
            return
        }

        when (intent.action) {
            "ACTION_SKIP" -> skipAlarm(context, alarmId)
            "ACTION_SHOW_NOTIFICATION" -> showNotification(context, alarmId)
        }
    }

    private fun skipAlarm(context: Context, alarmId: Long) {
        // 10231 is the id that showUpcomingNotification posts with, so this removes that
        // notification.
        context.notificationManager.cancel(10231)

        // AlarmUpdateTask deletes a one-time alarm, sets skipUntil to the next trigger of a
        // repeating alarm, or disables an alarm that is neither. AsyncTask.execute runs it on the
        // serial background executor.
        AsyncTask.execute(AlarmUpdateTask(context.alarmStore, alarmId))
    }

    private fun showNotification(context: Context, alarmId: Long) {
        val alarm = context.alarmStore.getAlarm(alarmId)
        // An alarm that no longer exists shows nothing.
        alarm ?: return

        showUpcomingNotification(context, alarm)
    }

    companion object {
        fun showUpcomingNotification(context: Context, alarm: Alarm) {
            // Request code 0 with FLAG_UPDATE_CURRENT means there is one skip PendingIntent, and
            // each call overwrites its alarm id extra with the latest alarm's id.
            val skipIntent = PendingIntent.getBroadcast(context, 0,
                    context.intentFor<UpcomingAlarmReceiver>()
                            .setAction("ACTION_SKIP")
                            .putExtra("extra_alarm_id", alarm.alarmId),
                    PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmIntent = PendingIntent.getActivity(context, 0, AlarmIntents.alarmIntent(context, alarm.alarmId), 0)

            val notification = NotificationCompat.Builder(context)
                    .setContentTitle(context.getText(R.string.upcoming_alarm_title))
                    .setSubText(DateUtils.formatDateTime(context, alarm.nextTriggerTime, DateUtils.FORMAT_SHOW_TIME))
                    .setSmallIcon(R.drawable.ic_alarm_white_24dp)
                    .setContentText(alarm.label.nullIfEmpty())
                    .setContentIntent(alarmIntent)
                    .setColor(ContextCompat.getColor(context, R.color.accent))
                    .addAction(0, context.getString(R.string.upcoming_alarm_skip), skipIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setOngoing(true)
                    .build()

            // Posting under the fixed id replaces any earlier upcoming notification, so at most
            // one is shown.
            context.notificationManager.notify(10231, notification)
        }
    }
}
