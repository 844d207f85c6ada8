package api

import android.os.Bundle
import android.provider.AlarmClock
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.alarm.RepeatDays
import com.nordetra.nightclock.content.AlarmRepository

object AlarmIntentHandler {

    /**
     * Builds an enabled, unskipped alarm from AlarmClock extras and passes it to exactly one
     * callback.
     */
    fun handleIntent(extras : Bundle, callbacks : AlarmCallbacks) {
        // Skipping UI needs an explicit hour, so the default hour of 7 is never saved without the
        // user seeing it.
        val skipUi = extras.getBoolean(AlarmClock.EXTRA_SKIP_UI, false)
                && extras.containsKey(AlarmClock.EXTRA_HOUR)

        val alarm = Alarm()
        // Out-of-range values fall back to the default rather than being clamped, e.g. an hour of
        // 25 gives 7 and minutes of 60 give 0.
        alarm.hour = extras.getBoundedInt(AlarmClock.EXTRA_HOUR, 7, 23)
        alarm.minute = extras.getBoundedInt(AlarmClock.EXTRA_MINUTES, 0, 59)
        alarm.label = extras.getString(AlarmClock.EXTRA_MESSAGE)
        alarm.ringtone = extras.getRingtone()
        alarm.isEnabled = true
        alarm.skipUntil = 0
        extras.readDays(alarm.repeat)

        if (skipUi) callbacks.onAlarmSkipUi(alarm) else callbacks.onAlarmShowUi(alarm)
    }

    private fun Bundle.getBoundedInt(key: String, def: Int, max: Int): Int {
        val res = getInt(key, def)
        return if (res < 0 || res > max) def else res
    }

    private fun Bundle.getRingtone(): AlarmTone? {
        return with(getString(AlarmClock.EXTRA_RINGTONE)) {
            when {
                // A null or empty ringtone extra gives null, which is different from the explicit
                // silent value.
                isNullOrEmpty() -> null
                this == AlarmClock.VALUE_RINGTONE_SILENT -> AlarmTone.SILENT
                else -> AlarmTone(this)
            }
        }
    }

    private fun Bundle.readDays(res: RepeatDays) {
        // When the list is absent, repeat is left unchanged. Listed days are only switched on,
        // never off.
        getIntegerArrayList(AlarmClock.EXTRA_DAYS)?.forEach { res.setDayEnabled(it, true) }
    }

    /**
     * Reuses a stored alarm with the same time, label and days that is not skipped. Otherwise the
     * new alarm is marked one-time when it has no repeat days. In both cases the result is enabled
     * and its next trigger is recomputed.
     */
    fun resolveAlarm(alarm: Alarm, db: AlarmRepository): Alarm {
        val existing = findMatchingAlarm(db, alarm)
        val res = existing ?: alarm.apply {
            isOneTime = !repeat.isAnyEnabled()
        }
        return res.apply {
            isEnabled = true
            db.upsertAlarm(this)
        }
    }

    private fun findMatchingAlarm(db: AlarmRepository, alarm: Alarm): Alarm? {
        return db.getAlarms().firstOrNull {
            it.hour == alarm.hour && it.minute == alarm.minute
                    && it.label == alarm.label
                    && it.skipUntil == 0L
                    && it.repeat.enabledMask == alarm.repeat.enabledMask
        }
    }
}
