/*
 * Keeps the CPU awake while an alarm is handled, using one partial wake lock held in this shared
 * object. Each call to acquireCpuLock arms a watchdog alarm, and the lock is created only when
 * none is held; releaseCpuLock frees it. If the lock is still held when the watchdog broadcast
 * arrives, the watchdog releases it and reports when the screen is off.
 */
package com.nordetra.nightclock.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.crashlytics.android.Crashlytics
import org.jetbrains.anko.alarmManager
import org.jetbrains.anko.powerManager

object AlarmAlertWakeLock {
    private val logTag: String = AlarmAlertWakeLock::class.java.simpleName
    private var wakeLock: PowerManager.WakeLock? = null

    private fun createWakeLock(context: Context): PowerManager.WakeLock {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag)
    }

    fun acquireCpuLock(context: Context) {
        scheduleWatchdog(context)
        // Repeated acquires reuse the held lock, so a single release frees it however many
        // acquires came before.
        if (wakeLock == null) {
            Crashlytics.log(Log.INFO, logTag, "acquireCpuWakeLock")
            wakeLock = createWakeLock(context).apply { acquire() }
        }
    }

    /**
     * Returns true only when a lock was held and released, and false when there was none. The
     * watchdog alarm stays armed either way.
     */
    fun releaseCpuLock(): Boolean = wakeLock?.let {
        Crashlytics.log(Log.INFO, logTag, "releaseCpuLock")
        it.release()
        wakeLock = null
        true
    } ?: false


    private fun scheduleWatchdog(context: Context) {
        val now = SystemClock.elapsedRealtime()
        // 8 * 60 * 1000 = 480000 ms. The PendingIntent has the same request code and intent each
        // time, so set replaces the earlier watchdog alarm and pushes its time back on every
        // acquire.
        val delay = 8 * 60 * 1000L
        val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(context, Watchdog::class.java), 0)
        context.alarmManager.set(AlarmManager.ELAPSED_REALTIME, now + delay, pendingIntent)
    }

    // Receives a broadcast when a wake lock has not been released for longer than it should be held
    class Watchdog : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The lock is released first, so the watchdog always drops a lingering lock; the
            // report is made only when the screen is off.
            if (releaseCpuLock() && !isScreenOn(context)) {
                Crashlytics.logException(IllegalStateException("$logTag was held for more than 10 minutes"))
            }
        }

        private fun isScreenOn(context: Context): Boolean {
            val powerManager = context.powerManager
            @Suppress("DEPRECATION")
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) powerManager.isInteractive else powerManager.isScreenOn
        }
    }
}
