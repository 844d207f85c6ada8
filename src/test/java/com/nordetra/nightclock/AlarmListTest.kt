/*
 * Runs the alarm list screen under Robolectric and checks, through its rows, dialogs, menu, toasts
 * and snackbars, what the alarm store and the preferences hold after each user action. Tests store
 * alarms with the base class's helpers, then call start, which builds the activity and settles,
 * and rows, which lays out the list so that every alarm has a holder. Time picking goes through
 * dialog and pickTime, which find the newest dialog fragment and type digits on its keypad. After
 * each action, settle must run before the store or the rows are read, so that background saves and
 * the list's rebinding have finished.
 */
package com.nordetra.nightclock

import android.Manifest
import android.app.Activity
import android.app.ActivityClient
import android.app.IActivityClientController
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmIntents
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.alarmmanager.AlarmViewHolder
import com.nordetra.nightclock.flavor.AlarmManager
import com.nordetra.nightclock.flavor.AlarmPreferences
import com.nordetra.nightclock.flavor.NightClock
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.widget.TimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.util.Calendar

class AlarmListTest : AppTest() {

    /**
     * Runs before each test: with the system on 24-hour time every row shows a two-digit time such
     * as "06:30" and the AM/PM view stays hidden, which the format and sorting checks below rely
     * on.
     */
    @Before
    fun twentyFourHours() {
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
    }

    /**
     * The default intent opens the list as a plain start; a test passes another intent, such as
     * the pick-time action, to start the screen with that request. settle lets the store's
     * background loading reach the list before rows are read.
     */
    private fun start(intent: Intent = Intent(app, AlarmManager::class.java)): AlarmManager {
        val activity = Robolectric.buildActivity(AlarmManager::class.java, intent).setup().get()
        settle()
        return activity
    }

    /**
     * RecyclerView creates holders only for rows it has laid out, and
     * findViewHolderForAdapterPosition returns null for the rest, so the list is measured and laid
     * out by hand at 480 by 2000 pixels, tall enough for every alarm a test stores. Call it again
     * after any change, as holders returned earlier may have been rebound or replaced.
     */
    private fun AlarmManager.rows(): List<AlarmViewHolder> {
        val recycler = findViewById<RecyclerView>(R.id.alarms_fragment)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 2000)
        return (0 until recycler.adapter!!.itemCount).map { recycler.findViewHolderForAdapterPosition(it) as AlarmViewHolder }
    }

    /** Picks the item from the activity's menu as the action bar holds it. */
    private fun AlarmManager.menu(id: Int) = findViewById<Toolbar>(android.support.v7.appcompat.R.id.action_bar).menu.performIdentifierAction(id, 0)

    /**
     * The last dialog fragment is the one added most recently; the cast fails if its dialog is not
     * an AlertDialog.
     */
    private fun AlarmManager.dialog(): AlertDialog =
            supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog

    /** Types the digits on the picker's keypad and presses OK. */
    private fun AlarmManager.pickTime(digits: String) {
        val dialog = dialog()
        val picker = dialog.findViewById<TimePicker>(R.id.time_picker)!!
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // OK is off until a full time is typed, so this check needs the keypad to start empty.
        assertFalse(ok.isEnabled)
        // Each character of digits selects a keypad button by its resource name, such as button_7
        // for '7'.
        for (digit in digits) picker.findViewById<Button>(resources.getIdentifier("button_$digit", "id", packageName)).performClick()
        assertTrue(ok.isEnabled)
        ok.performClick()
        // Lets the save started by OK reach the store before the caller reads it.
        settle()
    }

    @Test
    fun listShowsStoredAlarmsSortedWithTheirDetails() {
        // Stored out of order, so the row order below comes from the list's sorting, not from the
        // order of insertion.
        storeAlarm(9, 5) { label = "Work"; repeat.enabledMask = RepeatDaysMask.MONDAY_TO_FRIDAY; ringtone = AlarmTone.SILENT }
        storeAlarm(6, 30) { repeat.enabledMask = RepeatDaysMask.EVERY_DAY; isEnabled = false }
        storeAlarm(22, 0) { isOneTime = true }
        storeAlarm(7, 0)
        val rows = start().rows()

        assertEquals(listOf("06:30", "07:00", "09:05", "22:00"), rows.map { it.timeView.text.toString() })
        // Row by row: 06:30 repeats daily though switched off, 07:00 has no days and is not
        // one-time and so reads "Never", 09:05 repeats on workdays, and 22:00 is one-time.
        assertEquals(listOf("Every day", "Never", "Mon - Fri", "Once"), rows.map { it.repeatView.text.toString() })
        assertEquals(listOf("Default ringtone", "Default ringtone", "Silent", "Default ringtone"), rows.map { it.ringtoneView.text.toString() })
        assertEquals("Work", rows[2].labelView.text.toString())
        // Only the 06:30 alarm was stored with isEnabled false.
        assertEquals(listOf(false, true, true, true), rows.map { it.enabledToggle.isChecked })
        assertEquals(View.GONE, rows[0].amPmView.visibility)
        val firstDay = Calendar.getInstance().firstDayOfWeek
        // The day toggles follow the locale's week order from getWeekDaysFor, each labelled with
        // the first two characters of its day label.
        assertEquals(Alarm().repeat.getWeekDaysFor(Calendar.getInstance()).map { it.getLabel(true).take(2) },
                rows[2].dayToggles.map { it.text.toString() })
        // Maps toggle position i to Calendar day (firstDay + i - 1) % 7 + 1: with a Sunday start,
        // position 0 is day 1 (Sunday, off) and positions 1 to 5 are days 2 to 6 (Monday to
        // Friday, on); with a Monday start, position 6 wraps round to day 1.
        assertEquals((0 until 7).map { (firstDay + it - 1) % 7 + 1 in Calendar.MONDAY..Calendar.FRIDAY }, rows[2].dayToggles.map { it.isChecked })
    }

    @Test
    fun addButtonPicksATimeAndSavesANewSelectedAlarm() {
        val activity = start()
        // The add button opens the time picker before anything is stored; pickTime then types
        // 7:30.
        activity.findViewById<View>(R.id.addAlarmFab).performClick()
        settle()
        activity.pickTime("730")

        val alarm = store.getAlarms().single()
        assertEquals(7 to 30, alarm.hour to alarm.minute)
        assertTrue(alarm.isEnabled)
        // The confirming toast names the new alarm's next trigger time.
        assertEquals(Alarm.formatTimeToAlarm(app.resources, alarm.nextTriggerTime), ShadowToast.getTextOfLatestToast())
        // The new alarm's row is expected to open expanded.
        assertTrue(activity.rows().single().isRevealed())
    }

    @Test
    fun tappingATimeChangesItEnablesAndUnskipsTheAlarm() {
        // Starts switched off and skipped past now, so the checks below show that a new time both
        // enables the alarm and clears the skip.
        val stored = storeAlarm(7, 0) { isEnabled = false; skipUntil = System.currentTimeMillis() + 100_000 }
        val activity = start()
        activity.rows().single().timeView.performClick()
        settle()
        activity.pickTime("845")

        val alarm = store.getAlarms().single()
        // The same stored alarm is updated; no second alarm is added.
        assertEquals(stored.alarmId, alarm.alarmId)
        assertEquals(8 to 45, alarm.hour to alarm.minute)
        assertEquals(0L, alarm.skipUntil)
        assertTrue(alarm.isEnabled)
        assertEquals("08:45", activity.rows().single().timeView.text.toString())
    }

    @Test
    fun labelDialogStoresTheLabelOnOkOrDone() {
        storeAlarm(7, 0)
        val activity = start()
        // Confirms once with the OK button and once with the keyboard's Done action on the text
        // field, each time with a different label, so a label left over from the first pass cannot
        // satisfy the second check.
        for ((label, confirm) in listOf("Gym" to { d: AlertDialog -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick() },
                "Train" to { d: AlertDialog -> d.findViewById<EditText>(R.id.label)!!.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE) })) {
            // Rows are read again on each pass, as storing the label rebinds the list.
            activity.rows().single().labelSecondary.performClick()
            settle()
            val dialog = activity.dialog()
            dialog.findViewById<EditText>(R.id.label)!!.setText(label)
            confirm(dialog)
            settle()
            assertEquals(label, store.getAlarms().single().label)
        }
    }

    @Test
    fun ringtoneIsPickedAfterThePermissionAndStored() {
        // Registers an activity that answers ACTION_RINGTONE_PICKER in the default category, so
        // the picker intent the list starts can resolve.
        val picker = ComponentName("android", "android.ringtone.Picker")
        shadowOf(app.packageManager).addActivityIfNotPresent(picker)
        shadowOf(app.packageManager).addIntentFilterForActivity(picker, IntentFilter(RingtoneManager.ACTION_RINGTONE_PICKER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val stored = storeAlarm(7, 0)
        val activity = start()
        val tone = Uri.parse("content://media/internal/audio/media/12")

        activity.rows().single().ringtoneView.performClick()
        // The first tap only asks for READ_EXTERNAL_STORAGE; no picker is expected to start yet.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.alarms_fragment)!!
        // Robolectric records the permission request but sends no answer, so the test grants the
        // permission and hands the result to the list fragment itself; the picker start that pick
        // checks follows from this grant.
        fragment.onRequestPermissionsResult(3, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))

        // Answers the latest picker request with result and the picked uri, which may be null,
        // then returns the ringtone stored for the alarm.
        fun pick(uri: Uri?, result: Int = Activity.RESULT_OK): AlarmTone? {
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, result, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri))
            settle()
            return store.getAlarm(stored.alarmId)!!.ringtone
        }
        // A picked tone is stored as an AlarmTone of its uri string.
        assertEquals(AlarmTone(tone.toString()), pick(tone))
        activity.rows().single().ringtoneView.performClick()
        // A null uri, picking silence, stores SILENT.
        assertEquals(AlarmTone.SILENT, pick(null))
        activity.rows().single().ringtoneView.performClick()
        // Cancelling stores nothing, so the SILENT set just before remains.
        assertEquals(AlarmTone.SILENT, pick(tone, Activity.RESULT_CANCELED))
        // Once the picked uri equals the app's own ringtone preference, picking it is expected to
        // store null instead of the tone.
        prefs.ringtone.set(tone.toString())
        activity.rows().single().ringtoneView.performClick()
        assertNull(pick(tone))
    }

    @Test
    fun dayEnableAndSkipTogglesAreStoredAtOnce() {
        val stored = storeAlarm(7, 0)
        val activity = start()
        val row = activity.rows().single()

        // The first toggle is the locale's first day of the week, on which the default alarm does
        // not repeat; the change reaches the store without any confirm step.
        row.dayToggles[0].performClick()
        settle()
        assertTrue(store.getAlarm(stored.alarmId)!!.repeat.isDayEnabled(Calendar.getInstance().firstDayOfWeek))

        // Skipping sets skipUntil to the alarm's next trigger time; a second tap clears it to 0.
        activity.rows().single().skipToggle.performClick()
        settle()
        val skipped = store.getAlarm(stored.alarmId)!!
        assertEquals(skipped.nextTriggerTime, skipped.skipUntil)
        activity.rows().single().skipToggle.performClick()
        settle()
        assertEquals(0L, store.getAlarm(stored.alarmId)!!.skipUntil)

        // The enabled switch turns the stored alarm off directly.
        activity.rows().single().enabledToggle.performClick()
        settle()
        assertFalse(store.getAlarm(stored.alarmId)!!.isEnabled)
    }

    @Test
    fun swipingDeletesAndUndoStoresTheAlarmAgain() {
        val stored = storeAlarm(7, 0) { label = "Bread" }
        val activity = start()
        val row = activity.rows().single().itemView
        val recycler = activity.findViewById<RecyclerView>(R.id.alarms_fragment)
        // One down time for the whole gesture, as every MotionEvent of a gesture carries the time
        // of its first touch.
        val down = SystemClock.uptimeMillis()
        // Down, two moves and up, 20 ms apart, at x = 400, 280, 160 and 40: a 360-pixel leftward
        // swipe across the vertical middle of the row.
        for ((step, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            recycler.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * step, action, 400f - 120 * step, row.top + row.height / 2f, 0))
        }
        // Advancing in frame steps lets the swipe-away animation end and the delete reach the
        // store.
        idleFor(1000)
        settle()
        assertEquals(emptyList<Alarm>(), store.getAlarms())
        // Gives the snackbar time to appear before its text is read.
        idleFor(500)
        assertEquals("Bread deleted", activity.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString())

        // Undo brings the alarm back under its old id and label, not as a new alarm.
        activity.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        settle()
        assertEquals(listOf(stored.alarmId to "Bread"), store.getAlarms().map { it.alarmId to it.label })
        assertEquals(1, activity.rows().size)
    }

    @Test
    fun menuSwitchesAllAlarmsAndOpensTheAlarmSettings() {
        storeAlarm(7, 0)
        val activity = start()
        val alarms = app.getSystemService(android.app.AlarmManager::class.java)
        // With one enabled alarm, the system alarm service holds a next alarm clock.
        assertTrue(alarms.nextAlarmClock != null)

        // The first press turns the main switch off, which the preference, a toast, the cleared
        // system alarm and a next-alarm type of 0 all show.
        assertTrue(activity.menu(R.id.main_switch))
        settle()
        assertFalse(prefs.mainSwitch.get())
        assertEquals(app.getString(R.string.main_switch_off), ShadowToast.getTextOfLatestToast())
        assertNull(alarms.nextAlarmClock)
        assertEquals(0, prefs.nextAlarmType.get())

        // A second press turns all of it back on.
        assertTrue(activity.menu(R.id.main_switch))
        settle()
        assertTrue(prefs.mainSwitch.get())
        assertEquals(app.getString(R.string.main_switch_on), ShadowToast.getTextOfLatestToast())
        assertTrue(alarms.nextAlarmClock != null)

        // The preferences item starts AlarmPreferences.
        assertTrue(activity.menu(R.id.preferences))
        assertEquals(AlarmPreferences::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun upGoesFromTheAlarmSettingsToTheListAndFromTheListToTheClock() {
        // Each pair is a screen and the activity its Up button is expected to go to.
        for ((screen, parent) in listOf(AlarmPreferences::class.java to AlarmManager::class.java, AlarmManager::class.java to NightClock::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            // The system's side of Up, which Robolectric leaves out, takes the intent of the activity to go to.
            val upTo = ArrayList<Intent>()
            // Replaces the process-wide controller with a proxy that records the intent, the
            // second argument, of every navigateUpTo call; each call returns whether it recorded
            // one. The controller it replaced is kept in system.
            val system = ActivityClient.setActivityClientController(Proxy.newProxyInstance(javaClass.classLoader,
                    arrayOf(IActivityClientController::class.java)) { _, method, args -> method.name == "navigateUpTo" && upTo.add(args[1] as Intent) } as IActivityClientController)
            activity.pressUp()
            // Puts the replaced controller back before the assertion, so activities later in the
            // run use it again.
            ActivityClient.setActivityClientController(system)
            assertEquals(parent.name, upTo.single().component!!.className)
        }
    }

    @Test
    fun snoozeBarShowsWhileSnoozedAndCancelsTheSnooze() {
        val stored = storeAlarm(7, 0)
        val activity = start()
        val bar = activity.findViewById<View>(R.id.cancelSnoozeContainer)
        assertEquals(View.GONE, bar.visibility)

        // Snoozing the alarm with 5 shows the cancel-snooze bar on the open list.
        app.alarmRegistrar.snooze(stored, 5)
        settle()
        assertEquals(View.VISIBLE, bar.visibility)

        // The bar's button ends the snooze and hides the bar again.
        activity.findViewById<View>(R.id.cancelSnooze).performClick()
        settle()
        assertFalse(app.alarmRegistrar.isSnoozing)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun pickTimeActionOpensThePickerForTheGivenAlarm() {
        // An alarm that is not stored yet, as an API caller would send it, with a label and only
        // an hour.
        val fromApi = Alarm().apply { label = "Tea"; hour = 7 }
        val activity = start(AlarmIntents.pickTimeIntent(app, fromApi))
        // pickTime's first check means the keypad also starts empty for an alarm that already
        // carries an hour; the typed 16:15 is stored and the label kept.
        activity.pickTime("1615")

        val alarm = store.getAlarms().single()
        assertEquals(listOf(16, 15, "Tea"), listOf(alarm.hour, alarm.minute, alarm.label))
    }

    @Test
    fun adBannerSitsUnderTheList() {
        // The ad banner is expected as the last child of the content view, below the list.
        val content = start().findViewById<android.view.ViewGroup>(R.id.content)
        assertTrue(content.getChildAt(content.childCount - 1) is AdView)
    }
}

/** Repeat masks in the store's layout: bit n is Calendar day n. */
object RepeatDaysMask {
    /**
     * Bits 1 to 7, one for each Calendar day from SUNDAY (1) to SATURDAY (7); bit 0 stays clear
     * because Calendar numbers days from 1.
     */
    const val EVERY_DAY = 0xFE
    /**
     * Bits 2 to 6, Calendar.MONDAY to Calendar.FRIDAY: 4 + 8 + 16 + 32 + 64 = 124.
     */
    const val MONDAY_TO_FRIDAY = (1 shl Calendar.MONDAY) or (1 shl Calendar.TUESDAY) or (1 shl Calendar.WEDNESDAY) or
            (1 shl Calendar.THURSDAY) or (1 shl Calendar.FRIDAY)
}
