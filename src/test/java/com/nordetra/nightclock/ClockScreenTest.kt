/*
 * Starts the night clock screen as the launcher does and checks how it follows preferences and
 * system events: time format and zone, battery, next alarm, day and night brightness, text
 * settings, screensaver and bar hiding, auto close and start-up dialogs. start builds NightClock
 * with a launcher intent and settles background work; touch feeds raw events to the activity's
 * onTouchEvent; click presses a view and runs 100 ms of frames. Time moves only through idleFor
 * and settle from the base class, so delays such as the display timeout or the dialog's 15 s close
 * pass without real waiting.
 */
package com.nordetra.nightclock

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.BatteryManager
import android.os.SystemClock
import android.provider.Settings
import android.support.design.widget.TabLayout
import android.support.v4.app.DialogFragment
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.nordetra.nightclock.flavor.AlarmManager
import com.nordetra.nightclock.flavor.NightClock
import com.nordetra.nightclock.flavor.Preferences
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.ui.ClockActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ClockScreenTest : AppTest() {

    private fun start(): ClockActivity {
        val activity = Robolectric.buildActivity(NightClock::class.java, Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        settle()
        return activity
    }

    private fun ClockActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sends a raw event at (10, 10) straight to the activity's onTouchEvent, past the views; a
     * DOWN left without its UP stands for a finger still held.
     */
    private fun ClockActivity.touch(action: Int) =
            onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 10f, 0))

    /**
     * The 100 ms of frames lets the button's animation finish before the next click.
     */
    private fun ClockActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idleFor(100)
    }

    @Test
    fun timeFollowsTheSystemTwelveOrTwentyFourHourSettingAndZoneAtStartAndAsTheyChange() {
        lateinit var activity: ClockActivity
        /** Makes [change] and checks that the time then shows in [pattern] in the default zone. */
        fun showsTime(pattern: String, change: () -> Unit) {
            // Taken before the change, so a minute that rolls over during it still matches one of
            // the two accepted times.
            val before = Date()
            change()
            idleFor(10)
            val format = SimpleDateFormat(pattern, Locale.getDefault())
            assertTrue(activity.text(R.id.time) in setOf(format.format(before), format.format(Date())))
            // The AM/PM view shows only in 12-hour format.
            assertEquals(pattern == "h:mm", activity.findViewById<View>(R.id.amPm).visibility == View.VISIBLE)
        }
        // 12-hour time is set before the first start.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        showsTime("h:mm") { activity = start() }
        assertTrue(activity.text(R.id.amPm) in setOf("AM", "PM"))
        // The date line shows an abbreviated weekday and month.
        assertEquals(android.text.format.DateUtils.formatDateTime(app, System.currentTimeMillis(),
                android.text.format.DateUtils.FORMAT_SHOW_DATE or android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
                        or android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY or android.text.format.DateUtils.FORMAT_ABBREV_MONTH),
                activity.text(R.id.infoDate))

        // Switching to 24 hours takes effect on the TIME_CHANGED broadcast, without a restart.
        showsTime("HH:mm") {
            Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
            app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        }
        // As on a device, the default zone has changed when the broadcast comes: six hours west.
        val west = TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(TimeZone.getDefault().rawOffset / 1000 - 6 * 3600))
        showsTime("HH:mm") {
            TimeZone.setDefault(west)
            // The broadcast carries the id of the zone just made default.
            app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", west.id))
        }
    }

    @Test
    fun batteryShowsPercentAndChargingIcon() {
        val activity = start()
        fun battery(level: Int, plugged: Int) {
            // EXTRA_SCALE of 200 makes the percentage level * 100 / 200: 75 gives 37 (37.5 rounded
            // down) and 150 gives 75.
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                    .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))
            idleFor(10)
        }
        val info = activity.findViewById<TextView>(R.id.infoBattery)

        battery(75, BatteryManager.BATTERY_PLUGGED_AC)
        assertEquals("37%", info.text.toString())
        // Plugged in, a charging icon shows at the start of the text; unplugged, none.
        assertNotNull(info.compoundDrawablesRelative[0])

        battery(150, 0)
        assertEquals("75%", info.text.toString())
        assertNull(info.compoundDrawablesRelative[0])
    }

    @Test
    fun nextAlarmLineFollowsTheAlarmsInTheStore() {
        val activity = start()
        // With no alarm the line is empty.
        assertEquals("", activity.text(R.id.alarm_time))

        // An alarm 60 minutes ahead appears once the store's change has settled, as time with
        // abbreviated weekday.
        val alarm = alarmIn(60)
        settle()
        assertEquals(android.text.format.DateUtils.formatDateTime(app, alarm.nextTriggerTime,
                android.text.format.DateUtils.FORMAT_SHOW_TIME or android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
                        or android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY), activity.text(R.id.alarm_time))

        // Deleting the alarm empties the line again.
        store.deleteAlarm(alarm)
        settle()
        assertEquals("", activity.text(R.id.alarm_time))
    }

    @Test
    fun longPressAndDayNightButtonSwitchModesWithTheirOwnBrightness() {
        // Separate night and day brightness and alpha values; the screen starts in night mode.
        prefs.brightness.set(20)
        prefs.alpha.set(100)
        prefs.brightnessDay.set(80)
        prefs.alphaDay.set(240)
        val activity = start()
        val overlay = activity.findViewById<ImageView>(R.id.alpha)
        // Brightness 20 becomes a window brightness of 0.2, and alpha 100 an overlay alpha of 255
        // - 100 = 155.
        assertEquals(0.2f, activity.window.attributes.screenBrightness, 0.001f)
        assertEquals(155, overlay.imageAlpha)

        // A DOWN held for a second without an UP is a long press, which switches to day mode.
        activity.touch(MotionEvent.ACTION_DOWN)
        idleFor(1000)
        assertFalse(prefs.nightModeActive.get())
        assertEquals(app.getString(R.string.fab_mode_day), ShadowToast.getTextOfLatestToast())
        // Day values: 80 gives 0.8, and alpha 240 gives 255 - 240 = 15.
        assertEquals(0.8f, activity.window.attributes.screenBrightness, 0.001f)
        assertEquals(15, overlay.imageAlpha)

        // The main button opens the button row; the day-night button switches back to the night
        // values.
        activity.click(R.id.settings_fab_main)
        activity.click(R.id.settings_fab_day_night)
        idleFor(1000)
        assertTrue(prefs.nightModeActive.get())
        assertEquals(0.2f, activity.window.attributes.screenBrightness, 0.001f)
        assertEquals(155, overlay.imageAlpha)
    }

    @Test
    fun textColourAndSizeFollowTheSettings() {
        val plainSize = start().findViewById<TextView>(R.id.infoDate).textSize
        // A colour with zero alpha is expected to show fully opaque.
        prefs.textColor.set(0x00FF0000)
        prefs.fontSize.set(150)
        val activity = start()

        assertEquals(0xFFFF0000.toInt(), activity.findViewById<TextView>(R.id.time).currentTextColor)
        assertEquals(0xFFFF0000.toInt(), activity.findViewById<TextView>(R.id.infoDate).currentTextColor)
        // Font size 150 scales the text by 1.5, within half a pixel.
        assertEquals(plainSize * 1.5f, activity.findViewById<TextView>(R.id.infoDate).textSize, 0.5f)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theAmPmMarkerShowsWholeBesideTheTimeAtTheLargestFontSize() {
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        prefs.fontSize.set(150)
        val activity = start()
        val time = activity.findViewById<View>(R.id.time)
        val amPm = activity.findViewById<TextView>(R.id.amPm)
        // Window x of the AM/PM view's left edge.
        val left = IntArray(2).also { amPm.getLocationInWindow(it) }[0]

        // The view is at least as wide as its whole text, so no letter is cut.
        assertTrue(amPm.width >= amPm.paint.measureText(amPm.text.toString()))
        // It starts at or right of the time's right edge, and the next check keeps it inside the
        // window.
        assertTrue(left >= IntArray(2).also { time.getLocationInWindow(it) }[0] + time.width)
        assertTrue(left + amPm.width <= activity.window.decorView.width)
    }

    @Test
    fun brightnessDialogAppliesLoadsAndStoresEachTabAndClosesItself() {
        // The expected numbers fit slider = 10 * sqrt(brightness) and window brightness = (slider
        // / 100)^2: 25 shows as 50, 64 as 80, and a slider of 30 gives 0.09 and a stored
        // brightness of 9.
        prefs.brightness.set(25)
        prefs.alpha.set(100)
        prefs.brightnessDay.set(64)
        prefs.alphaDay.set(200)
        val activity = start()
        activity.click(R.id.settings_fab_main)
        activity.click(R.id.settings_fab_brightness)
        // The brightness button opens a BrightnessDialog fragment, first on the night tab.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<BrightnessDialog>().single()
        val view = dialog.view!!
        val slider = view.findViewById<SeekBar>(R.id.sliderBrightness)
        val sliderText = view.findViewById<SeekBar>(R.id.sliderText)
        assertEquals(50, slider.progress)
        assertEquals(100, sliderText.progress)

        // Setting progress from code does not count as a user change, so the listener is called
        // with fromUser true to preview the value.
        slider.progress = 30
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 30, true)
        assertEquals(0.09f, activity.window.attributes.screenBrightness, 0.001f)

        // Changing to the day tab stores the night value, 9, leaves night mode and loads the day
        // values.
        view.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertEquals(9, prefs.brightness.get())
        assertFalse(prefs.nightModeActive.get())
        assertEquals(80, slider.progress)
        assertEquals(200, sliderText.progress)

        // Start of the 15 s close delay, which the last tab change set off.
        val selected = SystemClock.uptimeMillis()

        // The day alpha is changed but not confirmed; the close below is expected to store it.
        sliderText.progress = 120
        // The dialog closes 15 s after the last tab change, read on the clock that frames also move.
        while (SystemClock.uptimeMillis() < selected + 14_500) idleFor(20)
        assertTrue(dialog.dialog?.isShowing == true)
        // One more second passes the 15 s; the dialog is expected gone, whether its fragment was
        // removed or its dialog only hidden.
        idleFor(1000)
        assertNull(activity.supportFragmentManager.fragments.filterIsInstance<BrightnessDialog>().singleOrNull()?.dialog?.takeIf { it.isShowing })
        // Closing stored the day alpha set on the slider.
        assertEquals(120, prefs.alphaDay.get())
    }

    @Test
    fun settingsButtonOpensPreferencesAndTheirResultReappliesSettings() {
        val activity = start()
        // The first press opens the button row, the second opens the preferences for a result with
        // request code 1.
        activity.click(R.id.settings_fab_main)
        activity.click(R.id.settings_fab_main)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        assertEquals(Preferences::class.java.name, started.intent.component!!.className)

        prefs.showInfoBar.set(false)
        prefs.keepScreenOn.set(false)
        prefs.disableLockScreen.set(false)
        prefs.brightness.set(40)
        prefs.textColor.set(0x0000FF00)
        // Delivering RESULT_OK makes the screen apply the changed preferences: no info bar,
        // neither the keep-screen-on nor the show-when-locked flag, brightness 40 as 0.4, and the
        // green made opaque.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.info_bar).visibility)
        assertEquals(0, activity.window.attributes.flags and (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED))
        assertEquals(0.4f, activity.window.attributes.screenBrightness, 0.001f)
        assertEquals(0xFF00FF00.toInt(), activity.findViewById<TextView>(R.id.time).currentTextColor)
    }

    @Test
    fun tappingTheNextAlarmOpensTheAlarmListOrTheChosenAlarmApp() {
        val activity = start()
        // By default a tap opens the app's own alarm list.
        activity.findViewById<View>(R.id.alarm_time).performClick()
        assertEquals(AlarmManager::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // With a system alarm app chosen, the tap opens that component instead.
        prefs.edit().useSystemAlarm().set(true).systemAlarmPackageName().set("com.example.clock")
                .systemAlarmClassName().set("com.example.clock.Alarms").apply()
        activity.findViewById<View>(R.id.alarm_time).performClick()
        assertEquals(ComponentName("com.example.clock", "com.example.clock.Alarms"), shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun longPressOnTheNextAlarmSkipsItOrCancelsTheSnooze() {
        val alarm = alarmIn(60)
        val activity = start()
        val nextAlarm = activity.findViewById<View>(R.id.alarm_time)

        // The long press offers a snackbar whose action skips the next alarm.
        assertTrue(nextAlarm.performLongClick())
        idleFor(500)
        activity.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        settle()
        assertEquals(alarm.nextTriggerTime, store.getAlarm(alarm.alarmId)!!.skipUntil)

        // While snoozed, the long press offers a snackbar whose action cancels the snooze instead.
        app.alarmRegistrar.snooze(alarm, 10)
        settle()
        assertTrue(nextAlarm.performLongClick())
        idleFor(500)
        assertTrue(activity.text(android.support.design.R.id.snackbar_text).startsWith("Snoozed alarm in"))
        activity.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        settle()
        assertFalse(app.alarmRegistrar.isSnoozing)
    }

    @Test
    fun screensaverMovesTheTimeAfterTheTimeoutAndATouchBringsItBack() {
        // Frames come only as the clock advances, so the endless screensaver animation can run.
        ShadowChoreographer.setPaused(true)
        prefs.screensaverEnabled.set(true)
        // Display timeout of 5; the 7000 ms of frames below is expected to pass it.
        prefs.displayTimeout.set(5)
        val activity = start()
        val time = activity.findViewById<View>(R.id.time)

        // After the timeout the time has moved and the date has faded out.
        idleFor(7000)
        assertNotEquals(0f, time.translationY)
        assertEquals(0f, activity.findViewById<View>(R.id.infoDate).alpha)

        // A tap puts the time back and fades the date in.
        activity.touch(MotionEvent.ACTION_DOWN)
        activity.touch(MotionEvent.ACTION_UP)
        idleFor(1000)
        assertEquals(0f, time.translationY)
        assertEquals(1f, activity.findViewById<View>(R.id.infoDate).alpha)
    }

    @Test
    fun withoutScreensaverTheScreenFadesAndTheBarsFollowTheStatusbarMode() {
        // Without the screensaver the same timeout hides the content and sets the fullscreen flag.
        prefs.displayTimeout.set(5)
        val activity = start()
        val content = activity.findViewById<View>(android.R.id.content)
        val decor = activity.window.decorView
        assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)

        idleFor(7000)
        assertEquals(View.GONE, content.visibility)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)

        // A tap shows the content and the status bar again.
        activity.touch(MotionEvent.ACTION_DOWN)
        activity.touch(MotionEvent.ACTION_UP)
        idleFor(1000)
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    @Test
    fun aTapTogglesTheBarsInToggleMode() {
        // Timeout 0, so the bars change only on taps.
        prefs.displayTimeout.set(0)
        // statusbar_mode is written straight to the default shared preferences under its key.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("statusbar_mode", "TOGGLE").apply()
        val activity = start()
        val decor = activity.window.decorView

        // The first tap hides the bars, the second shows them.
        activity.touch(MotionEvent.ACTION_DOWN)
        activity.touch(MotionEvent.ACTION_UP)
        idleFor(1000)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)

        activity.touch(MotionEvent.ACTION_DOWN)
        activity.touch(MotionEvent.ACTION_UP)
        idleFor(1000)
        assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    @Test
    fun unpluggingOrUndockingClosesTheScreenOnlyAfterTheFirstSeconds() {
        val activity = start()
        // Unplugging right after the start is ignored.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idleFor(10)
        assertFalse(activity.isFinishing)

        // After 3 s a desk dock event does not close the screen, but the next unplug does.
        idleFor(3000)
        app.sendBroadcast(Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK))
        idleFor(10)
        assertFalse(activity.isFinishing)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idleFor(10)
        assertTrue(activity.isFinishing)

        // A new screen closes on undocking after 3 s.
        val docked = start()
        idleFor(3000)
        app.sendBroadcast(Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED))
        idleFor(10)
        assertTrue(docked.isFinishing)

        // With auto close off, unplugging leaves the screen open.
        prefs.autoClose.set(false)
        val kept = start()
        idleFor(3000)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idleFor(10)
        assertFalse(kept.isFinishing)
    }

    @Test
    fun cookieNoticeShowsOnceAndRateMeFromTheTwentiethStartWithAMarket() {
        // Classes of the dialog fragments open after a start.
        fun dialogs(activity: ClockActivity) = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().map { it.javaClass }
        // The first start shows only the cookie notice; later starts do not show it again.
        assertEquals(listOf(ClockActivity.CookieNoticeDialog::class.java), dialogs(start()))
        assertEquals(emptyList<Any>(), dialogs(start()))

        // Without a market app a high start count shows no rate-me dialog and does not mark it
        // shown.
        prefs.rateMeStarts.set(25)
        assertEquals(emptyList<Any>(), dialogs(start()))
        assertFalse(prefs.rateMeShown.get())

        // With a market installed and the count at 18, the next start shows nothing and the one
        // after shows rate-me, which is then marked shown and its count cleared.
        installMarket()
        prefs.rateMeStarts.set(18)
        assertEquals(emptyList<Any>(), dialogs(start()))
        assertEquals(listOf(ClockActivity.RateMeDialog::class.java), dialogs(start()))
        assertTrue(prefs.rateMeShown.get())
        assertFalse(prefs.rateMeStarts.isSet())
    }
}
