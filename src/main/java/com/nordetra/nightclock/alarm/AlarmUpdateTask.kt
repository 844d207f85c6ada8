package com.nordetra.nightclock.alarm

import com.nordetra.nightclock.content.AlarmStore

internal class AlarmUpdateTask constructor(private val store: AlarmStore, private val alarmId: Long) : Runnable {

    override fun run() {
        val alarm = store.getAlarm(alarmId) ?: return

        // A one-time alarm is deleted instead of skipped.
        if (alarm.isOneTime) {
            store.deleteAlarm(alarm)
            return
        }

        if (alarm.repeat.isAnyEnabled()) {
            // Setting skipUntil to the next trigger skips that one occurrence of a repeating
            // alarm.
            alarm.skipUntil = alarm.nextTriggerTime
            store.upsertAlarm(alarm)
        } else {
            // A one-shot alarm that is skipped is disabled instead.
            alarm.isEnabled = false
            store.upsertAlarm(alarm)
        }
    }
}
