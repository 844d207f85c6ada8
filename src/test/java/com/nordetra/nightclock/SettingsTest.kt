/*
 * Robolectric tests of the settings screens: the header list and each preference fragment shown
 * alone, the alarm settings activity, file backup and restore on external storage, the alarm app
 * choice, and Android backup. open starts the Preferences activity with one fragment named in
 * EXTRA_SHOW_FRAGMENT, and click taps a preference by key and settles. Backup and restore run on
 * RxJava threads outside the main looper. For them waitFor polls in real time while idling the
 * main looper, until a toast shows the outcome. Permission requests are read back from the intent
 * that the framework fragment starts for its result.
 */
package com.nordetra.nightclock

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.app.backup.BackupManager
import android.app.backup.IBackupManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Environment
import android.os.Looper
import android.preference.CheckBoxPreference
import android.preference.DialogPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.RingtonePreference
import android.provider.AlarmClock
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.AdView
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.content.BackupAgent
import com.nordetra.nightclock.flavor.AlarmPreferences
import com.nordetra.nightclock.flavor.Preferences
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.pref.ColorPickerView
import com.nordetra.nightclock.pref.LicensesDialogFragment
import com.nordetra.nightclock.seekbar.MinMaxSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

class SettingsTest : AppTest() {

    /**
     * The fragment named in the extra is the only fragment attached, so single() fails if any
     * other one appears.
     */
    private fun open(fragment: String): PreferenceFragment {
        val activity = Robolectric.buildActivity(Preferences::class.java, Intent(app, Preferences::class.java)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.nordetra.nightclock.pref.$fragment")).setup().get()
        settle()
        // The cast lets callers reach preferences and the fragment's view directly.
        return activity.fragmentManager.fragments.single() as PreferenceFragment
    }

    private fun PreferenceFragment.click(key: String): Preference =
            findPreference(key).also { it.performClick(preferenceScreen); settle() }

    /**
     * Fails unless exactly one view in the tree is a TextView with exactly this text.
     */
    private fun View.withText(text: String) = views(this).single { it is TextView && it.text.toString() == text }

    /** The permissions that a framework fragment of [activity] asked for last. */
    private fun requestedPermissions(activity: Activity): List<String>? =
            shadowOf(activity).nextStartedActivityForResult?.intent?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList()

    /** Waits for work on RxJava's own threads and what it posts back to the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        // A five-second deadline keeps a missing toast from hanging the test.
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            // Sleeping gives the background threads real time, and idling the main looper then
            // runs what they posted back.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // On timeout the message shows the last toast, so a failure names what appeared instead.
        assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), condition())
    }

    @Test
    fun headersListTheFourScreensAloneEachWithTheAdAndTheFooterOffersTheAdFreeVersion() {
        val activity = Robolectric.buildActivity(Preferences::class.java).setup().get()
        // Reads each header's fragment class name in list order.
        val headers = (0 until activity.listView.adapter.count).map { (activity.listView.adapter.getItem(it) as PreferenceActivity.Header).fragment }
        val names = listOf("ClockStyleFragment", "TimeoutFragment", "AutoStartFragment", "MiscellaneousFragment").map { "com.nordetra.nightclock.pref.$it" }
        assertEquals(names, headers)
        // Every header screen ends with an ad view as its last child.
        for (name in names) {
            val view = open(name.substringAfterLast('.')).view as ViewGroup
            assertTrue(view.getChildAt(view.childCount - 1) is AdView)
        }
        // The alarm preference fragment is refused when requested through this activity.
        assertThrows(IllegalArgumentException::class.java) { open("AlarmPreferences\$AlarmPreferenceFragment") }

        // Without a market app installed, confirming the ad-free offer only shows a toast.
        activity.window.decorView.withText(app.getString(R.string.buy_donate)).performClick()
        settle()
        val dialog = activity.fragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("You have no Google Play installed!", ShadowToast.getTextOfLatestToast())

        activity.window.decorView.withText(app.getString(R.string.buy_donate)).performClick()
        settle()
        // With a market app installed before confirming, the same button starts an intent with the
        // market scheme.
        installMarket()
        (activity.fragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("market", shadowOf(activity).nextStartedActivity.data!!.scheme)
    }

    @Test
    fun clockStyleStoresColourFontSizeStatusbarModeAndInfoBar() {
        val screen = open("ClockStyleFragment")
        val colour = screen.click("textColor") as DialogPreference
        val window = colour.dialog.window!!.decorView
        val picker = views(window).filterIsInstance<ColorPickerView>().single()
        // The last column of the top row, tapped where it shows in the dialog on the 320 dp screen.
        val at = IntArray(2).also { picker.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Touches two pixels in from the top-right corner with a down event and then an up
            // event.
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + picker.width - 2f, at[1] + 2f, 0))
        }
        settle()
        // The last column of the top row is hue 330 at full saturation and value.
        val last = Color.HSVToColor(floatArrayOf(330f, 1f, 1f))
        assertEquals(last, prefs.textColor.get())
        // A pick closes the dialog by itself.
        assertNull(colour.dialog)
        // The summary's first four characters are coloured with the picked value.
        assertEquals(last, ((colour.summary as Spanned).getSpans(0, 4, ForegroundColorSpan::class.java).single()).foregroundColor)
        screen.click("textColor")
        (colour.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        settle()
        assertEquals(0xFFFFFFFF.toInt(), prefs.textColor.get())

        val size = screen.click("fontSize") as DialogPreference
        val bar = views(size.dialog.window!!.decorView).filterIsInstance<MinMaxSeekBar>().single()
        bar.setAbsoluteProgress(120)
        // The listener is called by hand with fromUser true, as a drag would call it.
        shadowOf(bar as SeekBar).onSeekBarChangeListener.onProgressChanged(bar, bar.progress, true)
        (size.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(120, prefs.fontSize.get())
        assertEquals("120 %", size.summary.toString())

        val mode = screen.click("statusbar_mode") as DialogPreference
        val modes = (mode.dialog as AlertDialog).listView
        // The third status bar mode is disabled while a display timeout is set, and becomes
        // available once it is 0.
        assertFalse(modes.adapter.isEnabled(2))
        // The second entry stores HIDE.
        modes.performItemClick(modes.adapter.getView(1, null, modes), 1, 1)
        settle()
        assertEquals("HIDE", prefs.statusbarMode.get()!!.name)
        prefs.displayTimeout.set(0)
        screen.click("statusbar_mode")
        assertTrue((mode.dialog as AlertDialog).listView.adapter.isEnabled(2))

        // One tap turns the info bar off, so it starts on.
        screen.click("show_info_bar")
        assertFalse(prefs.showInfoBar.get())
    }

    @Test
    fun timeoutScreenStoresItsValuesAndExplainsASlowAnimatorScale() {
        val screen = open("TimeoutFragment")
        // Both switches start on, and one tap each turns them off.
        for (key in listOf("keepScreenOn", "disableLockScreen")) {
            screen.click(key)
        }
        assertFalse(prefs.keepScreenOn.get() || prefs.disableLockScreen.get())
        // With keepScreenOn off, the display timeout cannot be edited.
        assertFalse(screen.findPreference("displayTimeout").isEnabled)

        // A slowed animator scale of 0.3 is what leads the screen to offer the explanation below.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0.3f)
        screen.click("keepScreenOn")
        screen.click("screensaver_enabled")
        assertTrue(prefs.screensaverEnabled.get())
        // The explanation's action appears only after a delay, so the looper is advanced 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val action = screen.activity.window.decorView.withText(app.getString(R.string.prefs_timeout_animator_scale_info_action))
        action.performClick()
        val info = ShadowDialog.getLatestDialog() as MaterialDialog
        info.getActionButton(DialogAction.POSITIVE).performClick()
        // The info dialog's positive button opens the developer settings.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)
    }

    @Test
    fun autoStartSwitchesLandUnderTheirKeys() {
        val screen = open("AutoStartFragment")
        for (key in listOf("autoStart_power", "autoStart_usb", "autoStart_wireless", "autoStart_dock", "autoClose")) {
            screen.click(key)
        }
        // Each key was toggled once, so power, wireless and autoClose started on, and usb and dock
        // started off.
        assertEquals(listOf(false, true, false, true, false), listOf(prefs.autoStartPower, prefs.autoStartUsb, prefs.autoStartWireless,
                prefs.autoStartDock, prefs.autoClose).map { it.get() })
    }

    @Test
    fun backupAndRestoreGoThroughExternalStorage() {
        storeAlarm(6, 0) { label = "Early" }
        // A label with a semicolon and a newline checks that the semicolon-separated file keeps
        // such text.
        storeAlarm(7, 0) { label = "Late; after\nwork" }
        prefs.fontSize.set(130)
        val screen = open("MiscellaneousFragment")
        /** The spinners of the backup and the restore row on screen, once the list has bound them again. */
        fun spinners() = shadowOf(Looper.getMainLooper()).idle().let { views(screen.view!!).filterIsInstance<ProgressBar>().map { it.visibility } }

        screen.click("backup")
        // The first tap only asks for storage access; no backup starts.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestedPermissions(screen.activity))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val begun = System.currentTimeMillis()
        // Granting through the fragment's result callback with request code 1 starts the backup.
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(View.VISIBLE, View.GONE), spinners())
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.prefs_misc_backup_successful) }
        // The backup reports success no sooner than 750 ms after it began.
        assertTrue(System.currentTimeMillis() - begun >= 750)
        assertEquals(listOf(View.GONE, View.GONE), spinners())
        val folder = File(Environment.getExternalStorageDirectory(), "backup/apps/Nightclock")
        // The alarms file holds a row with the name, hour and minute separated by semicolons.
        assertTrue(File(folder, "alarms").readText().contains(";Early;6;0;"))

        // Deleting the alarms and changing the font size shows that restore brings back both
        // alarms and settings.
        store.getAlarms().forEach { store.deleteAlarm(it) }
        prefs.fontSize.set(90)
        screen.click("restore")
        // Permission is already granted, so restore starts its spinner at once.
        assertEquals(listOf(View.GONE, View.VISIBLE), spinners())
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.prefs_misc_restore_successful) }
        assertEquals(listOf(View.GONE, View.GONE), spinners())
        assertEquals(listOf("Early", "Late; after\nwork"), store.getAlarms().map { it.label })
        assertEquals(130, prefs.fontSize.get())

        // A malformed file gives the failure toast and leaves the current alarms untouched.
        File(folder, "alarms").writeText("broken\n")
        screen.click("restore")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.prefs_misc_restore_failure) }
        assertEquals(listOf("Early", "Late; after\nwork"), store.getAlarms().map { it.label })
        // With the folder gone, restore reports a missing backup.
        folder.deleteRecursively()
        screen.click("restore")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.prefs_misc_backup_missing) }
    }

    @Test
    fun licencesAndTheAlarmAppChoiceWithItsSummary() {
        val screen = open("MiscellaneousFragment")
        screen.click("show_licenses")
        assertNotNull(screen.fragmentManager.fragments.filterIsInstance<LicensesDialogFragment>().single().dialog)

        // Registers two clock apps, each with a set-alarm and a launcher activity, and adds the
        // default category so implicit intents resolve to them.
        for ((pkg, label) in listOf("com.example.zeta" to "Zeta Clock", "com.example.alpha" to "Alpha Clock")) {
            for ((name, filter) in listOf("$pkg.SetAlarm" to IntentFilter(AlarmClock.ACTION_SET_ALARM),
                    "$pkg.Main" to IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })) {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(pkg, name)).nonLocalizedLabel = label
                shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName(pkg, name), filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
            }
        }
        // One of the app's own alarms is scheduled, so the system shows a next alarm clock.
        alarmIn(60)
        settle()
        val alarms = app.getSystemService(android.app.AlarmManager::class.java)
        assertNotNull(alarms.nextAlarmClock)

        fun choose(index: Int): List<String> {
            screen.click("pick_alarm_app")
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            val list = dialog.recyclerView
            // Laying out the list gives every row a view holder whose first text can be read.
            list.measure(0, 0); list.layout(0, 0, 320, 1000)
            val labels = (0 until list.adapter!!.itemCount).map {
                views(list.findViewHolderForAdapterPosition(it)!!.itemView).filterIsInstance<TextView>().first().text.toString()
            }
            list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
            settle()
            return labels
        }
        // The app itself comes first and the others follow by label, so Alpha precedes Zeta
        // although Zeta was added first.
        assertEquals(listOf("Nightclock", "Alpha Clock", "Zeta Clock"), choose(2))
        assertTrue(prefs.useSystemAlarm.get())
        // The stored component is the launcher activity, not the set-alarm one.
        assertEquals("com.example.zeta" to "com.example.zeta.Main", prefs.systemAlarmPackageName.get() to prefs.systemAlarmClassName.get())
        assertEquals("Zeta Clock", screen.findPreference("pick_alarm_app").summary.toString())
        // Handing alarms to another app removes the app's own alarm clock entry, and choosing the
        // app again restores it.
        assertNull(alarms.nextAlarmClock)

        choose(0)
        assertFalse(prefs.useSystemAlarm.get())
        assertNull(prefs.systemAlarmPackageName.get())
        assertNotNull(alarms.nextAlarmClock)
    }

    @Test
    fun alarmSettingsPickTheRingtoneAndPreviewTheVolume() {
        // Every media source reports 60 seconds, with no preparation delay, and each player
        // created is kept for inspection.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val players = ArrayList<android.media.MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val controller = Robolectric.buildActivity(AlarmPreferences::class.java).setup()
        settle()
        val activity = controller.get()
        val screen = activity.fragmentManager.fragments.filterIsInstance<PreferenceFragment>().single()
        assertTrue((screen.view as ViewGroup).let { it.getChildAt(it.childCount - 1) } is AdView)

        val ringtone = screen.findPreference("ringtone") as RingtonePreference
        assertEquals(app.getString(R.string.ringtone_silent), ringtone.summary.toString())
        val tone = "content://media/internal/audio/media/5"
        // Clicks the ringtone preference and answers the picker's request; a null URI is the
        // picker's silent choice.
        fun pick(uri: String?) {
            ringtone.performClick(screen.preferenceScreen)
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                    Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri?.let { android.net.Uri.parse(it) }))
            settle()
        }
        pick(tone)
        // A content URI is not stored until read access is granted through the fragment's
        // callback.
        assertNull(prefs.ringtone.get())
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestedPermissions(activity))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        (screen as com.nordetra.nightclock.pref.AlarmPreferences.AlarmPreferenceFragment)
                .onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(tone, prefs.ringtone.get())
        pick(null)
        // Silent is stored as AlarmTone.SILENT's URI, not as null.
        assertEquals(AlarmTone.SILENT.uri, prefs.ringtone.get())
        assertEquals(app.getString(R.string.ringtone_silent), ringtone.summary.toString())

        // A real tone gives the volume preview something to play.
        prefs.ringtone.set(tone)
        val volume = screen.click("volumeMain") as DialogPreference
        val bar = views(volume.dialog.window!!.decorView).filterIsInstance<MinMaxSeekBar>().single()
        bar.setAbsoluteProgress(40)
        shadowOf(bar as SeekBar).onSeekBarChangeListener.onProgressChanged(bar, 40, true)
        val preview = shadowOf(players.last())
        assertTrue(preview.isReallyPlaying)
        // Volume 40 maps to (e^2.4 − 1)/(e^6 − 1), about 0.025.
        assertEquals(((Math.exp(2.4) - 1) / (Math.exp(6.0) - 1)).toFloat(), preview.leftVolume, 0.0001f)
        (volume.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Confirming releases the preview player.
        assertEquals(ShadowMediaPlayer.State.END, preview.state)
        assertEquals(40, prefs.volumeMain.get())

        for (key in listOf("increasingVolume", "vibrate", "vibrateAfterRuntime", "ringSilent", "bigButtons", "alarm_upcoming_nofication")) {
            (screen.findPreference(key) as CheckBoxPreference).performClick(screen.preferenceScreen)
        }
        // Each key was toggled once, so increasingVolume and vibrate started off, and the others
        // started on.
        assertEquals(listOf(true, true, false, false, false, false), listOf(prefs.increasingVolume, prefs.vibrate, prefs.vibrateAfterRuntime,
                prefs.ringSilent, prefs.bigButtons, prefs.alarmUpcomingNotification).map { it.get() })

        // Leaving the screen tells the backup service, which the test stands in for, that the settings changed.
        val changed = ArrayList<Any>()
        val system = BackupManager.sService
        // The proxy records the package passed to dataChanged and returns null for every other
        // call.
        BackupManager.sService = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IBackupManager::class.java)) { _, method, args ->
            if (method.name == "dataChanged") changed += args[0] else null } as IBackupManager
        controller.pause().stop()
        // The real service is restored before asserting, so a failure does not leave the proxy in
        // place.
        BackupManager.sService = system
        assertEquals(listOf<Any>(app.packageName), changed)
    }

    @Test
    fun androidBackupIsAutoBackupAndItsRestoreReschedulesTheAlarms() {
        // The manifest asks for full-data backup only.
        assertTrue(app.packageManager.getApplicationInfo(app.packageName, 0).flags and ApplicationInfo.FLAG_FULL_BACKUP_ONLY != 0)
        alarmIn(60)
        settle()
        val alarms = app.getSystemService(android.app.AlarmManager::class.java)
        // Cancelling the scheduled alarm clock stands in for alarms lost across a restore.
        alarms.cancel(shadowOf(alarms).scheduledAlarms.first { it.alarmClockInfo != null }.operation!!)
        assertNull(alarms.nextAlarmClock)

        // Finishing a restore schedules the stored alarms again.
        Robolectric.setupBackupAgent(BackupAgent::class.java).onRestoreFinished()
        settle()
        assertNotNull(alarms.nextAlarmClock)
    }
}
