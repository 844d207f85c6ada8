/*
 * Each test builds a widget or model directly against AppTest's app, drives it through its public
 * methods and checks the computed values, with no activity involved. The upgrade test writes a
 * version 1 database by hand before the store first opens it, so the store's upgrade path runs.
 */
package com.nordetra.nightclock

import android.database.sqlite.SQLiteDatabase
import android.provider.Settings
import android.view.View
import android.widget.Button
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.RepeatDays
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.seekbar.MinMaxSeekBar
import com.nordetra.nightclock.widget.TimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

/**
 * The rules under the jobs: time entry, repeat texts, trigger times, the database upgrade and the
 * settings' seek bar range.
 */
class RulesTest : AppTest() {

    @Test
    fun twelveHourEntryIsFinishedOnlyByAmOrPm() {
        // The string "12" puts the picker into 12-hour entry.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        val picker = TimePicker(app)
        val ok = Button(app).also { picker.setOkButton(it) }
        fun press(id: Int) = picker.findViewById<View>(id).performClick()
        val digits = listOf(R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
                R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9)

        // After 7, 3 and 0, the input needs AM or PM to finish, so OK stays off and no further
        // digit is accepted, as button_1 shows.
        for (digit in listOf(7, 3, 0)) press(digits[digit])
        assertFalse(ok.isEnabled)
        assertFalse(picker.findViewById<View>(R.id.button_1).isEnabled)
        // The right button is PM here: 7:30 PM gives 19:30.
        press(R.id.buttonRight)
        assertTrue(ok.isEnabled)
        assertEquals(19 to 30, picker.hour to picker.minute)

        // Deleting removes the AM/PM choice, which disables OK again.
        picker.findViewById<View>(R.id.delete).performClick()
        assertFalse(ok.isEnabled)
        picker.clearInput()
        // 12 followed by AM is midnight, hour 0.
        for (digit in listOf(1, 2)) press(digits[digit])
        press(R.id.buttonLeft)
        assertEquals(0 to 0, picker.hour to picker.minute)
    }

    @Test
    fun aSeekBarKeepsItsMaxAndProgressWhenItsMinimumChanges() {
        // The maximum is kept as an absolute value while max reports the span above the minimum.
        val bar = MinMaxSeekBar(app)
        bar.setMin(5)
        bar.setMax(120)
        bar.setAbsoluteProgress(30)

        // With max 120 and min 10 the span is 110, and progress 30 is unchanged; raising min to 40
        // gives span 80 and pulls progress up to 40.
        bar.setMin(10)
        assertEquals(110 to 30, bar.max to bar.absoluteProgress)
        bar.setMin(40)
        assertEquals(80 to 40, bar.max to bar.absoluteProgress)
    }

    @Test
    fun repeatDaysAreDescribedAsEveryDayNeverARangeOrAList() {
        val days = RepeatDays()
        fun describe(vararg enabled: Int): String {
            // Sets one bit per Calendar day number, e.g. Monday 2 and Wednesday 4 give 0b10100.
            days.enabledMask = enabled.fold(0) { mask, day -> mask or (1 shl day) }
            return days.describe(app.resources)
        }
        assertEquals("Never", describe())
        assertEquals("Every day", describe(*(Calendar.SUNDAY..Calendar.SATURDAY).toList().toIntArray()))
        // Three consecutive days collapse to a range, but two adjacent ones are still listed.
        assertEquals("Tue - Thu", describe(Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY))
        assertEquals("Mon, Wed", describe(Calendar.MONDAY, Calendar.WEDNESDAY))
        assertEquals("Mon, Tue", describe(Calendar.MONDAY, Calendar.TUESDAY))
    }

    @Test
    fun nextTriggerIsTheNextEnabledDayAndItsRemainingTimeShowsTwoUnits() {
        val now = Calendar.getInstance()
        // Day numbers run from 1 to 7: e.g. Friday 6 gives 7 % 7 + 1 = 1, Sunday, two days ahead.
        val inTwoDays = (now[Calendar.DAY_OF_WEEK] + 1) % 7 + 1
        val alarm = Alarm().apply {
            hour = now[Calendar.HOUR_OF_DAY]
            minute = now[Calendar.MINUTE]
            repeat.setDayEnabled(inTwoDays, true)
        }
        // The alarm's time is the current minute, so the next trigger falls on the enabled day two
        // days away, not today.
        val trigger = Calendar.getInstance().apply { timeInMillis = alarm.nextTriggerTime }
        assertEquals(inTwoDays, trigger[Calendar.DAY_OF_WEEK])
        assertEquals(alarm.hour to alarm.minute, trigger[Calendar.HOUR_OF_DAY] to trigger[Calendar.MINUTE])

        val res = app.resources
        // The extra 500 ms keeps time spent before formatting from dropping a unit.
        val soon = System.currentTimeMillis() + 500
        // 27 hours and 20 minutes show as 1 day and 3 hours, since only the two largest units
        // appear.
        assertEquals("1 day and 3 hours", Alarm.formatRemainingTime(res, soon + 27 * 3_600_000L + 1_200_000))
        assertEquals("2 hours", Alarm.formatRemainingTime(res, soon + 2 * 3_600_000L))
        // 310 000 ms is 5 minutes and 10 seconds.
        assertEquals("5 minutes and 10 seconds", Alarm.formatRemainingTime(res, soon + 310_000))
        assertEquals("Alarm in 1 minute", Alarm.formatTimeToAlarm(res, soon + 60_000))
    }

    @Test
    fun anOldDatabaseIsUpgradedKeepingItsAlarmsAndShiftingTheirDays() {
        // Creates the table in the first layout, with version 1, before the store opens the file.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("DB").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE Alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, hour INTEGER, minute INTEGER, " +
                    "enabled INTEGER, repeat INTEGER, prealarm INTEGER, days TEXT)")
            // Monday and Friday in the first layout: Monday is bit 0.
            db.execSQL("INSERT INTO Alarms VALUES (4, 'Old', 6, 15, 1, 17, 0, 'x')")
            db.version = 1
        }

        // The store's first read upgrades the file.
        val alarm = store.getAlarms().single()
        // The old row keeps its id, name, time and enabled flag, and gets 0, false and null for
        // the newer fields.
        assertEquals(listOf<Any?>(4L, "Old", 6, 15, true, 0L, false, null),
                listOf(alarm.alarmId, alarm.label, alarm.hour, alarm.minute, alarm.isEnabled, alarm.skipUntil, alarm.isOneTime, alarm.ringtone))
        assertTrue(alarm.repeat.isDayEnabled(Calendar.MONDAY) && alarm.repeat.isDayEnabled(Calendar.FRIDAY))
        // Exactly two days are on, so the mask was shifted rather than added to.
        assertEquals(2, (Calendar.SUNDAY..Calendar.SATURDAY).count { alarm.repeat.isDayEnabled(it) })
    }
}
