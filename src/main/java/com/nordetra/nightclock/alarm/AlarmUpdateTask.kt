package com.nordetra.nightclock.alarm

import com.nordetra.nightclock.content.AlarmStore

internal class AlarmUpdateTask constructor(private val store: AlarmStore, private val alarmId: Long) : Runnable {

    override fun run() {
        val alarm = store.getAlarm(alarmId) ?: return

        // A snoozed alarm is only re-saved; its schedule is not changed here.
        if (alarm.isSnoozed) {
            store.saveAlarm(alarm)
            return
        }

        if (alarm.repeat.isAnyEnabled()) {
            // Setting snoozeUntil to the next trigger skips that one occurrence of a repeating
            // alarm.
            alarm.snoozeUntil = alarm.nextTriggerTime
            store.computeNextTrigger(alarm)
        } else {
            // A one-shot alarm that is skipped is disabled instead.
            alarm.isEnabled = false
            store.computeNextTrigger(alarm)
        }
    }
}
