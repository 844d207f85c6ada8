/*
 * Reacts to boot, clock change, locale change and the app's own reschedule and skip-until actions
 * by asking the application's alarm registrar to reschedule. Below Lollipop, the boot, time and
 * locale cases also arm a second reschedule five seconds later through a broadcast back to this
 * receiver.
 */
package com.nordetra.nightclock.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.nordetra.nightclock.asNightclockApplication
import org.jetbrains.anko.alarmManager

class AlarmInitReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val alarmService = context.asNightclockApplication().alarmRegistrar
        when (intent.action) {
            // A broadcast with no action, or with any action not listed here, does nothing.
            null -> return

            Intent.ACTION_BOOT_COMPLETED -> {
                alarmService.reschedule()
                scheduleLegacyReschedule(context)
            }

            Intent.ACTION_TIME_CHANGED -> {
                alarmService.reschedule()
                scheduleLegacyReschedule(context)
            }

            "com.nordetra.nightclock.ACTION_RESCHEDULE", "com.nordetra.nightclock.ACTION_UPDATE_SKIP_UNTIL" -> alarmService.reschedule()

            Intent.ACTION_LOCALE_CHANGED -> {
                alarmService.reschedule()
                scheduleLegacyReschedule(context)
            }
        }
    }

    private fun scheduleLegacyReschedule(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The later broadcast carries ACTION_RESCHEDULE, which only reschedules, so it does
            // not arm yet another one.
            scheduleReschedule(context, System.currentTimeMillis() + 5000)
        }
    }

    companion object {

        fun scheduleReschedule(context: Context, time: Long) {
            // Request code 0 with FLAG_UPDATE_CURRENT means a later call replaces the pending
            // reschedule instead of adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(context, 0,
                    Intent(context, AlarmInitReceiver::class.java).setAction("com.nordetra.nightclock.ACTION_RESCHEDULE"), PendingIntent.FLAG_UPDATE_CURRENT)
            // On M and newer, setAndAllowWhileIdle lets the RTC_WAKEUP alarm fire during idle
            // mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                context.alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
            else
                context.alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent)
        }

    }
}
