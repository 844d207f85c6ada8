package com.nordetra.nightclock.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import com.crashlytics.android.Crashlytics
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.content.AlarmRepository
import com.nordetra.nightclock.content.AlarmStore
import org.jetbrains.anko.alarmManager
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.startService
import com.jakewharton.rxrelay.BehaviorRelay
import rx.Observable

/**
 * Abstracts alarm scheduling logic to a nice high-level interface.
 *
 */
class AlarmSchedulerImpl(
        private val context: Context,
        private val dataLayer: AlarmRepository,
        private val prefs: AppPreferences,
        private val alarmHandler: AlarmScheduler
) : AlarmService {

    /**
     * Whether an alarm is currently snoozed.
     */
    override val isSnoozing: Boolean
        get() = prefs.snoozedAlarmId.get() >= 0

    /**
     * Gets the internally snoozed alarm's next trigger time
     */
    override val nextSnoozeTime: Long
        get() = prefs.nextSnooze.get()

    override val nextAlarmDescription: String?
        get() = alarmHandler.nextAlarmText

    private val nextAlarmSubject = BehaviorRelay.create(Unit)

    override val alarmChanges: Observable<Unit>
        get() = nextAlarmSubject.asObservable().onBackpressureLatest().onErrorReturn { Crashlytics.logException(it) }

    /**
     * Reschedules the next alarm, off the main thread when called from it.
     */
    override fun reschedule() {
        // On the main thread the work is handed to AsyncTask, so it finishes later and its trigger
        // time is dropped; elsewhere it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute { scheduleNextAlarm() }
        } else {
            scheduleNextAlarm()
        }
    }

    fun scheduleNextAlarm(): Long {
        // system alarms in use: only clear our own scheduling
        if (prefs.useSystemAlarm.get()) {
            resetAlarms()
            return 0L
        }

        // main alarm on?
        if (prefs.mainSwitch.get()) {
            val next = dataLayer.getNextAlarm()
            if (isSnoozing) {
                val lastSnoozedAlarmId = prefs.snoozedAlarmId.get()
                val lastNextSnooze = nextSnoozeTime
                val snoozingAlarm = dataLayer.getAlarm(lastSnoozedAlarmId)
                // A snooze is kept only while its alarm still exists and its time has not passed;
                // otherwise the stale snooze state is cleared.
                if (snoozingAlarm != null && lastNextSnooze >= System.currentTimeMillis()) {
                    // still snoozing, set it again just in case we're not too late again
                    if (next == null || lastNextSnooze < next.nextTriggerTime) {
                        // The snooze wins only if it fires before the next regular alarm, or if
                        // there is none. Otherwise the regular alarm is scheduled below and the
                        // snooze prefs stay set.
                        scheduleAlarmAt(snoozingAlarm, lastNextSnooze)
                        return lastNextSnooze
                    }
                } else {
                    cancelPending()
                }
            }
            dataLayer.refresh()
            scheduleSkipUntil(dataLayer.getEarliestSkipUntil())

            if (next != null) {
                scheduleAlarm(next)
                return next.nextTriggerTime
            }
        }

        // nothing to snooze or nothing to snooze for? reset
        resetAlarms()
        alarmHandler.updateNextAlarmIndicator(0L)
        return 0L
    }

    override fun snooze(alarm: Alarm, minutes: Int) {
        // Only one alarm can be snoozed at a time, so any earlier snooze is cleared first.
        if (isSnoozing) {
            cancelPending()
        }

        // Long arithmetic keeps large values from overflowing Int. For example, 10 minutes adds
        // 600,000 ms to now.
        val snoozeTime = System.currentTimeMillis() + minutes * 60_000L
        prefs.edit()
                .snoozedAlarmId().set(alarm.alarmId)
                .nextSnooze().set(snoozeTime)
                .apply()

        // start background task
        context.startService<SnoozeService>(
                EXTRA_ALARM_ID to alarm.alarmId,
                "extra_snooze_time" to snoozeTime,
                "extra_snooze_duration" to minutes * 60_000L
        )

        reschedule()
    }

    override fun dismiss() {
        // A dismissed one-time alarm is deleted; a snooze that has come due is only cleared, as
        // its alarm rings again and the ringing screen deletes it when it is dismissed.
        val snoozedAlarmId = prefs.snoozedAlarmId.get()
        // The id is read before cancelPending resets the prefs, because this block runs later on
        // another thread.
        AsyncTask.execute {
            val store = AlarmStore.getInstance(context)
            store.getAlarm(snoozedAlarmId)?.apply {
                if (isOneTime)
                    store.deleteAlarm(this)
            }
        }
        cancelPending()
        reschedule()

    }

    private fun cancelPending() {
        // -1 marks "no snooze", because isSnoozing tests for an id of 0 or more.
        prefs.edit().snoozedAlarmId().set(-1L).nextSnooze().set(0).apply()

        // This uses the same request code and component as scheduleAlarmAt. PendingIntent matching
        // ignores extras, so this cancels that alarm.
        val alarmReceiverIntent = PendingIntent.getBroadcast(context, 0, context.intentFor<AlarmReceiver>(), 0)
        context.alarmManager.cancel(alarmReceiverIntent)

        context.notificationManager.cancel(SnoozeService.NOTIFICATION_ID)

        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(context.packageName + ".CANCEL_SNOOZE_SERVICE"))
    }

    private fun scheduleAlarmAt(alarm: Alarm, time: Long) {
        val intent = context.intentFor<AlarmReceiver>(
                EXTRA_ALARM_ID to alarm.alarmId,
                "extra_alarm_time" to time)
        val pendingIntent = PendingIntent.getBroadcast(context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        alarmHandler.setPlatformAlarm(alarm, time, pendingIntent)
        // nextAlarmType is 2 for a snooze, 1 for a regular alarm and 0 for none.
        prefs.nextAlarmType.set(2)
        notifyChanged()
    }

    private fun scheduleAlarm(alarm: Alarm) {
        if (alarm.isEnabled) {
            alarmHandler.scheduleAlarm(alarm)
            prefs.nextAlarmType.set(1)
            notifyChanged()
        }
    }

    /**
     * An until of 0 cancels the pending update. Otherwise it fires 1 ms after until, and RTC does
     * not wake the device.
     */
    private fun scheduleSkipUntil(until: Long) {
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 0,
                context.intentFor<AlarmInitReceiver>()
                        .setAction("com.nordetra.nightclock.ACTION_UPDATE_SKIP_UNTIL"),
                0)
        if (until == 0L) {
            context.alarmManager.cancel(pendingIntent)
        } else {
            context.alarmManager.set(AlarmManager.RTC, until + 1, pendingIntent)
        }
    }

    private fun resetAlarms() {
        alarmHandler.cancelAll()
        prefs.nextAlarmType.set(0)

        cancelPending()

        notifyChanged()
    }

    private fun notifyChanged() {
        nextAlarmSubject.call(Unit)
    }

}
