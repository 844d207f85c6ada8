/*
 * Acts as another app sending the public AlarmClock intents and checks what the app's handler does
 * with them: alarms stored or reused, the main switch, toasts, results and forwarded activities.
 * call adds the default category, which implicit activity starts need to match a filter, and
 * starts the activity the manifest offers through the base class's startFor, which also settles
 * its background work. setAlarm builds a set-alarm intent with hour and minutes for the tests to
 * add extras to. The dismiss test depends on its order: ringing first, then snoozed, then neither.
 */
package com.nordetra.nightclock

import android.app.Activity
import android.content.Intent
import android.provider.AlarmClock
import android.support.v4.app.DialogFragment
import android.text.format.DateUtils
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.alarmmanager.AlarmManagerActivity
import com.nordetra.nightclock.flavor.AlarmActivity
import com.nordetra.nightclock.flavor.AlarmManager
import com.nordetra.nightclock.ui.HandleApiCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

class ApiCallsTest : AppTest() {

    /** Sends [intent] to the app as another app would, and lets the work it starts finish. */
    private fun call(intent: Intent): HandleApiCalls = startFor(intent.addCategory(Intent.CATEGORY_DEFAULT))

    /**
     * Skip-UI is always on here, so the alarm is stored without opening the picker; setup runs
     * last and may add or override extras.
     */
    private fun setAlarm(hour: Int, minutes: Int, setup: Intent.() -> Unit = {}) = call(Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true).putExtra(AlarmClock.EXTRA_HOUR, hour).putExtra(AlarmClock.EXTRA_MINUTES, minutes).apply(setup))

    @Test
    fun setAlarmWithoutUiStoresSchedulesAndToastsTheAlarm() {
        // The main switch starts off, to show that setting an alarm from outside turns it back on.
        prefs.mainSwitch.set(false)
        val activity = setAlarm(6, 45) {
            putExtra(AlarmClock.EXTRA_MESSAGE, "Walk")
            putExtra(AlarmClock.EXTRA_DAYS, arrayListOf(Calendar.SATURDAY, Calendar.SUNDAY))
            putExtra(AlarmClock.EXTRA_RINGTONE, "content://media/internal/audio/media/3")
        }

        val alarm = store.getAlarms().single()
        assertEquals(listOf<Any?>(6, 45, "Walk", AlarmTone("content://media/internal/audio/media/3")), listOf(alarm.hour, alarm.minute, alarm.label, alarm.ringtone))
        assertTrue(alarm.repeat.isDayEnabled(Calendar.SATURDAY) && alarm.repeat.isDayEnabled(Calendar.SUNDAY) && !alarm.repeat.isDayEnabled(Calendar.MONDAY))
        assertTrue(alarm.isEnabled)
        assertFalse(alarm.isOneTime)
        assertTrue(prefs.mainSwitch.get())
        assertEquals(1, prefs.nextAlarmType.get())
        // The toast names the next trigger time in the system's time format.
        assertEquals("Alarm set for " + DateUtils.formatDateTime(app, alarm.nextTriggerTime, DateUtils.FORMAT_SHOW_TIME), ShadowToast.getTextOfLatestToast())
        // The handling activity finishes at once and returns RESULT_OK to the caller.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // Asking again for the same time, label and days, this time without a ringtone, is
        // expected to keep the single alarm with its old id rather than add another.
        setAlarm(6, 45) {
            putExtra(AlarmClock.EXTRA_MESSAGE, "Walk")
            putExtra(AlarmClock.EXTRA_DAYS, arrayListOf(Calendar.SATURDAY, Calendar.SUNDAY))
        }
        assertEquals(listOf(alarm.alarmId), store.getAlarms().map { it.alarmId })
    }

    @Test
    fun setAlarmStoresADaylessAlarmOnceAndFallsBackForBadValues() {
        // An hour of 25 and a minute of 61 are out of range, no days are given and the ringtone is
        // the silent value.
        setAlarm(25, 61) { putExtra(AlarmClock.EXTRA_RINGTONE, AlarmClock.VALUE_RINGTONE_SILENT) }

        val alarm = store.getAlarms().single()
        // The bad time falls back to 7:00.
        assertEquals(7 to 0, alarm.hour to alarm.minute)
        // Without days the alarm rings once.
        assertTrue(alarm.isOneTime)
        assertEquals(AlarmTone.SILENT, alarm.ringtone)
    }

    @Test
    fun setAlarmWithUiOpensThePickerForTheAlarm() {
        // Without skip-UI the call only forwards; no minutes are given.
        call(Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, 9).putExtra(AlarmClock.EXTRA_MESSAGE, "Call"))

        val started = shadowOf(app).nextStartedActivity
        assertEquals(AlarmManager::class.java.name, started.component!!.className)
        assertEquals(AlarmManagerActivity.action_pick_time_for_alarm, started.action)
        // The forwarded intent carries the unsaved alarm as a parcelable, with the hour and label
        // from the call.
        val alarm = started.getParcelableExtra<Alarm>(AlarmManagerActivity.extra_alarm)!!
        assertEquals(9 to "Call", alarm.hour to alarm.label)

        // Starting the list with that intent opens the time picker dialog, and nothing is stored
        // until a time is picked.
        val list = Robolectric.buildActivity(AlarmManager::class.java, started).setup().get()
        assertNotNull(list.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog)
        assertTrue(store.getAlarms().isEmpty())
    }

    @Test
    fun dismissAlarmEndsTheRingingAlarmElseTheSnoozeElseSkipsTheNextAlarm() {
        // Reports every media file as 60 seconds long, so Robolectric's media player can prepare
        // the ringing screen's tone.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val repeating = alarmIn(120) { repeat.enabledMask = RepeatDaysMask.EVERY_DAY }
        // Opening AlarmActivity with the alarm's id under extra_alarm_id makes this alarm the
        // ringing one.
        val ringing = Robolectric.buildActivity(AlarmActivity::class.java,
                Intent(app, AlarmActivity::class.java).putExtra("extra_alarm_id", repeating.alarmId)).setup().get()
        settle()

        // First dismiss: the ringing screen closes and the alarm is not skipped.
        call(Intent(AlarmClock.ACTION_DISMISS_ALARM))
        assertTrue(ringing.isFinishing)
        assertEquals(0L, store.getAlarm(repeating.alarmId)!!.skipUntil)

        app.alarmRegistrar.snooze(repeating, 5)
        settle()
        // Clears the record of the ringing alarm, so the next dismiss finds only the snooze.
        com.nordetra.nightclock.locale.ConditionStore.setRingingAlarm(app, null)
        call(Intent(AlarmClock.ACTION_DISMISS_ALARM))
        assertFalse(app.alarmRegistrar.isSnoozing)
        assertEquals(0L, store.getAlarm(repeating.alarmId)!!.skipUntil)

        // With nothing ringing or snoozed, dismiss skips the next occurrence of the repeating
        // alarm.
        call(Intent(AlarmClock.ACTION_DISMISS_ALARM))
        assertEquals(repeating.nextTriggerTime, store.getAlarm(repeating.alarmId)!!.skipUntil)

        // A non-repeating alarm is expected to be switched off by dismiss instead of skipped.
        val oneShot = alarmIn(120)
        call(Intent(AlarmClock.ACTION_DISMISS_ALARM))
        assertFalse(store.getAlarm(oneShot.alarmId)!!.isEnabled)
    }
}
