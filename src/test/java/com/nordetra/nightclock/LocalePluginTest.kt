/*
 * Robolectric tests for the app's plugin side of an automation host. They cover the edit-setting
 * and edit-condition activities, the fire-setting and query-condition broadcasts, and the
 * brightness dialog's hint about an installed host. Activities are started from implicit intents
 * limited to the app's own package, so the manifest decides which class answers. Broadcasts are
 * sent the same way, and settle() runs before any stored state or result is checked. The helper
 * bundleWith builds the host bundles that every test feeds in.
 */
package com.nordetra.nightclock

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.support.v7.view.menu.ActionMenuItemView
import android.view.View
import android.widget.RadioButton
import com.afollestad.materialdialogs.MaterialDialog
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.flavor.NightClock
import com.nordetra.nightclock.locale.ConditionStore
import com.nordetra.nightclock.locale.EditConditionActivity
import com.nordetra.nightclock.locale.EditSettingActivity
import com.nordetra.nightclock.locale.PluginIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LocalePluginTest : AppTest() {

    /** Starts the activity that the app's manifest offers for [action], as a host does. */
    private fun <T : Activity> edit(action: String, bundle: Bundle? = null): T =
            startFor(Intent(action).setPackage(app.packageName).putExtra(PluginIntents.bundleExtra, bundle))

    /** The save item of the activity's menu as the action bar shows it. */
    private fun Activity.saveItem() = findViewById<ActionMenuItemView>(com.nordetra.nightclock.free.R.id.save)

    /**
     * Pairs the result code with the result intent recorded by the shadow, so a cancel can be
     * checked in one equality as RESULT_CANCELED to null.
     */
    private fun Activity.result(): Pair<Int, Intent?> = shadowOf(this).resultCode to shadowOf(this).resultIntent

    /** Sends QUERY_CONDITION to the manifest's receiver as an ordered broadcast and returns its answer. */
    private fun query(bundle: Bundle?): Int {
        // Stays 0 if nothing sets a code, because 0 is also the initial code passed below.
        var answer = 0
        // The anonymous receiver is the ordered broadcast's result receiver, so it runs after the
        // manifest receiver and reads the code that receiver left in resultCode.
        app.sendOrderedBroadcast(Intent(PluginIntents.queryConditionAction).setPackage(app.packageName)
                .putExtra(PluginIntents.bundleExtra, bundle), null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                answer = resultCode
            }
        }, null, 0, null, null)
        // Without settling, the broadcast would not yet be delivered, and 0 would be returned.
        settle()
        return answer
    }

    @Test
    fun editSettingReturnsTheChosenModeOnSaveOrBackAndCancelsOnClose() {
        // A saved bundle with setting_id 1 and day mode preloads the Day radio button, so Save
        // starts enabled.
        val day = bundleWith("setting_id" to 1, "extra_night_mode" to false)
        val activity = edit<EditSettingActivity>("com.twofortyfouram.locale.intent.action.EDIT_SETTING", day)
        assertTrue(activity.findViewById<RadioButton>(R.id.radioModeDay).isChecked)
        assertTrue(activity.saveItem().isEnabled)

        // Choosing Night and saving returns RESULT_OK, a bundle that keeps setting_id 1 with
        // extra_night_mode true, a blurb for the host, and a finishing activity.
        activity.findViewById<RadioButton>(R.id.radioModeNight).performClick()
        activity.saveItem().performClick()
        val (code, data) = activity.result()
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(1, data!!.getBundleExtra(PluginIntents.bundleExtra)!!.getInt("setting_id"))
        assertTrue(data.getBundleExtra(PluginIntents.bundleExtra)!!.getBoolean("extra_night_mode"))
        assertEquals("Switch to night mode", data.getStringExtra(PluginIntents.blurbExtra))
        assertTrue(activity.isFinishing)

        // With no bundle no mode is chosen, so Save stays disabled until a radio button is
        // clicked.
        val fresh = edit<EditSettingActivity>("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
        assertFalse(fresh.saveItem().isEnabled)
        fresh.findViewById<RadioButton>(R.id.radioModeDay).performClick()
        assertTrue(fresh.saveItem().isEnabled)
        // Back also saves, as the day blurb in the result shows.
        fresh.onBackPressed()
        assertEquals("Switch to day mode", fresh.result().second!!.getStringExtra(PluginIntents.blurbExtra))

        val closed = edit<EditSettingActivity>("com.twofortyfouram.locale.intent.action.EDIT_SETTING",
                bundleWith("setting_id" to 1, "extra_night_mode" to true))
        assertTrue(closed.findViewById<RadioButton>(R.id.radioModeNight).isChecked)
        // Up discards the choice and leaves no result intent.
        closed.pressUp()
        assertEquals(Activity.RESULT_CANCELED to null, closed.result())
    }

    @Test
    fun editSettingKeepsTheChosenModeThroughARotation() {
        // Starts the activity by explicit class, clicks the given radio button if any, then
        // recreates it as a rotation does and returns the new instance.
        fun rotated(choose: Int?) = Robolectric.buildActivity(EditSettingActivity::class.java,
                Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setClassName(app, EditSettingActivity::class.java.name)).setup()
                .apply { choose?.let { get().findViewById<RadioButton>(it).performClick() } }.recreate().get()
        // An untouched screen is still unsaveable after recreation.
        assertFalse(rotated(null).saveItem().isEnabled)

        val activity = rotated(R.id.radioModeNight)
        assertTrue(activity.findViewById<RadioButton>(R.id.radioModeNight).isChecked && activity.saveItem().isEnabled)
        activity.saveItem().performClick()
        val data = activity.result().second!!
        assertEquals(1, data.getBundleExtra(PluginIntents.bundleExtra)!!.getInt("setting_id"))
        assertTrue(data.getBundleExtra(PluginIntents.bundleExtra)!!.getBoolean("extra_night_mode"))
    }

    @Test
    fun fireSettingSwitchesTheModeAndIgnoresOtherBundles() {
        // Uses a plain broadcast, not an ordered one, since firing a setting returns no answer.
        fun fire(bundle: Bundle?) {
            app.sendBroadcast(Intent(PluginIntents.fireSettingAction).setPackage(app.packageName).putExtra(PluginIntents.bundleExtra, bundle))
            settle()
        }
        fire(bundleWith("setting_id" to 1, "extra_night_mode" to false))
        assertFalse(prefs.nightModeActive.get())
        // A missing bundle and an unknown setting_id of 2 are both ignored, which leaves day mode
        // in place for the assertion after them.
        fire(null)
        fire(bundleWith("setting_id" to 2, "extra_night_mode" to true))
        assertFalse(prefs.nightModeActive.get())
        fire(bundleWith("setting_id" to 1, "extra_night_mode" to true))
        assertTrue(prefs.nightModeActive.get())
    }

    @Test
    fun editConditionReturnsTheRingingConditionAndCancelsOnClose() {
        val activity = edit<EditConditionActivity>("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")
        // Tapping the ringing row returns its result at once, with no separate save step.
        activity.findViewById<View>(R.id.conditionRinging).performClick()
        val (code, data) = activity.result()
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(1, data!!.getBundleExtra(PluginIntents.bundleExtra)!!.getInt("condition_id"))
        assertEquals(app.getString(com.nordetra.nightclock.free.R.string.locale_ringing_blurb), data.getStringExtra(PluginIntents.blurbExtra))

        val closed = edit<EditConditionActivity>("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")
        closed.pressUp()
        assertEquals(Activity.RESULT_CANCELED to null, closed.result())
    }

    @Test
    fun queryConditionAnswersWhetherAnAlarmRingsAndRingingAsksForAQuery() {
        val ringing = bundleWith("condition_id" to 1)
        // Until an alarm rings, condition 1 answers unsatisfied.
        assertEquals(PluginIntents.unsatisfiedResultCode, query(ringing))

        // Setting a ringing alarm broadcasts a request for the host to query again, naming
        // EditConditionActivity as the plugin.
        ConditionStore.setRingingAlarm(app, Alarm(7))
        val request = shadowOf(app).broadcastIntents.last()
        assertEquals(PluginIntents.requestQueryAction, request.action)
        assertEquals(EditConditionActivity::class.java.name, request.getStringExtra(PluginIntents.activityExtra))
        assertEquals(PluginIntents.satisfiedResultCode, query(ringing))

        // Clearing the alarm sends the same request, and condition 1 goes back to unsatisfied.
        ConditionStore.setRingingAlarm(app, null)
        assertEquals(PluginIntents.requestQueryAction, shadowOf(app).broadcastIntents.last().action)
        assertEquals(PluginIntents.unsatisfiedResultCode, query(ringing))
        // A missing bundle or an unknown condition_id of 5 gives the unknown code rather than a
        // yes or no.
        assertEquals(PluginIntents.unknownResultCode, query(null))
        assertEquals(PluginIntents.unknownResultCode, query(bundleWith("condition_id" to 5)))
    }

    @Test
    fun brightnessDialogShowsTheHostHintOnceAHostIsInstalled() {
        // Builds a fresh clock each time, opens the settings button menu and then its brightness
        // button.
        fun openBrightness() {
            val clock = Robolectric.buildActivity(NightClock::class.java).setup().get()
            settle()
            clock.findViewById<View>(com.nordetra.nightclock.free.R.id.settings_fab_main).performClick()
            clock.findViewById<View>(com.nordetra.nightclock.free.R.id.settings_fab_brightness).performClick()
            settle()
        }
        // Shown dialogs accumulate across calls within the test, so the count below tells how
        // often a hint appeared in total.
        fun hints() = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>()
        openBrightness()
        // No package has a receiver for the request-query action, so no hint is shown.
        assertEquals(emptyList<MaterialDialog>(), hints())

        // Installs a labelled host package whose receiver accepts the request-query action, which
        // is how the app finds a host.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.host"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.host"; nonLocalizedLabel = "Host App" }
        })
        val receiver = ComponentName("com.example.host", "com.example.host.QueryReceiver")
        shadowOf(app.packageManager).addReceiverIfNotPresent(receiver)
        shadowOf(app.packageManager).addIntentFilterForReceiver(receiver, IntentFilter(PluginIntents.requestQueryAction))
        openBrightness()
        // The hint names the host by its label.
        assertTrue(hints().single().contentView!!.text.toString().contains("Host App"))

        // A third opening adds no dialog, so the hint appears once only.
        openBrightness()
        assertEquals(1, hints().size)
    }

    /**
     * Only Int and Boolean values are put; a value of any other type is skipped without error.
     */
    private fun bundleWith(vararg values: Pair<String, Any>) = Bundle().apply {
        for ((key, value) in values) when (value) {
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
        }
    }
}
