/*
 * Foreground service that shows an ongoing snooze notification with a countdown progress bar.
 * onStartCommand checks the extras, builds the notification and starts in the foreground. It then
 * ticks once a second on the handler, updating the progress until the snooze time passes and the
 * service stops itself. A locally broadcast cancel action clears the pending ticks, and so does
 * onDestroy, which also unregisters the receiver.
 */
package com.nordetra.nightclock.alarm

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.text.format.DateUtils
import com.nordetra.nightclock.content.alarmStore
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.nullIfEmpty
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager

class SnoozeService : Service() {
    /**
     * Built on the thread that creates the service, which is the main thread, so every tick runs
     * there.
     */
    private val handler = Handler()
    private var cancelReceiver: BroadcastReceiver? = null

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val snoozeTime = intent.getLongExtra(SnoozeService.EXTRA_SNOOZE_TIME, -1)
        val snoozeDuration = intent.getLongExtra(SnoozeService.EXTRA_SNOOZE_DURATION, -1)
        // snoozeTime is an absolute wall-clock time and snoozeDuration a length in milliseconds. A
        // missing extra reads as -1 and stops the service at once.
        if (snoozeTime < 0 || snoozeDuration < 0) {
            stopSelf()
            return Service.START_NOT_STICKY
        }

        val alarmId = intent.getLongExtra("extra_alarm_id", -1)
        val alarmName = alarmStore.getAlarmName(alarmId)

        // An empty or missing name falls back to the default label.
        val label = alarmName.nullIfEmpty() ?: getString(R.string.default_label)
        val snoozeMessage = getString(R.string.snooze_ticker, label)

        val alarmIntent = PendingIntent.getActivity(this, 0, AlarmIntents.alarmIntent(this, alarmId), 0)
        val cancelAlarmIntent = PendingIntent.getBroadcast(this, 0, intentFor<CancelSnoozeReceiver>(), 0)

        val builder = NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_snooze_white_24dp)
                .setTicker(snoozeMessage)
                .setContentTitle(snoozeMessage)
                .setContentIntent(alarmIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(ContextCompat.getColor(this, R.color.accent))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .addAction(0, getText(R.string.cancel_snooze_action), cancelAlarmIntent)

        // Passing the full duration as the time left gives progress 0 in the first notification.
        updateProgress(builder, snoozeDuration, snoozeDuration)

        // startForeground posts the first notification, and each tick then replaces it under the
        // same id.
        startForeground(NOTIFICATION_ID, builder.build())

        // Runs the first tick at once. Each later tick is posted to the handler one second later,
        // until timeLeft reaches 0 or below.
        object : Runnable {
            override fun run() {
                val timeLeft = snoozeTime - System.currentTimeMillis()
                if (timeLeft <= 0) {
                    notificationManager.cancel(NOTIFICATION_ID)
                    stopSelf()
                } else {
                    updateProgress(builder, snoozeDuration, timeLeft)
                    notificationManager.notify(NOTIFICATION_ID, builder.build())
                    handler.postDelayed(this, 1000L)
                }
            }
        }.run()

        // The null check keeps a second start command from registering another receiver. The
        // receiver is registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app reach it.
        if (cancelReceiver == null) {
            cancelReceiver = CancelReceiver()
            val filter = IntentFilter("$packageName.CANCEL_SNOOZE_SERVICE")
            LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, filter)
        }

        // If the process is killed, the system restarts the service with the same intent; because
        // snoozeTime is absolute, the countdown resumes from the real time left.
        return Service.START_REDELIVER_INTENT
    }

    private fun updateProgress(builder: NotificationCompat.Builder, snoozeDuration: Long, timeLeft: Long) {
        // Values are whole seconds: with a duration of 300000 ms and 120000 ms left, max is 300,
        // progress is 180 and the sub-text shows 02:00.
        builder.setProgress((snoozeDuration / 1000).toInt(), ((snoozeDuration - timeLeft) / 1000).toInt(), false)
        builder.setSubText(DateUtils.formatElapsedTime(timeLeft / 1000))
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending tick, so none runs after the service is destroyed.
        handler.removeCallbacksAndMessages(null)
        cancelReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        cancelReceiver = null
    }

    private inner class CancelReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Does the same cleanup as the timeout path: the ticks stop, the notification goes,
            // and stopSelf leads to onDestroy unregistering this receiver.
            handler.removeCallbacksAndMessages(null)
            notificationManager.cancel(NOTIFICATION_ID)
            stopSelf()
        }
    }

    companion object {
        const val NOTIFICATION_ID = 1
        private const val EXTRA_SNOOZE_TIME = "extra_snooze_time"
        private const val EXTRA_SNOOZE_DURATION = "extra_snooze_duration"
    }
}
