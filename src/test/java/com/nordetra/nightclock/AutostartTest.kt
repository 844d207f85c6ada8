/*
 * Checks that power and dock broadcasts start the clock screen only for the plug and dock types
 * switched on in the preferences. deliver sends an event, runs by hand the service that the
 * receiver started, as Robolectric records service starts without running them, and returns the
 * class name of the activity the service launched, or null if nothing was started. plugIn first
 * leaves a sticky battery broadcast with the plug type; dock puts the dock state on the event
 * itself.
 */
package com.nordetra.nightclock

import android.content.Intent
import android.os.BatteryManager
import com.nordetra.nightclock.flavor.NightClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AutostartTest : AppTest() {

    /**
     * Delivers [event] to the manifest's receiver, runs the service it starts and returns the
     * activity that the service started, if any.
     */
    private fun deliver(event: Intent): String? {
        app.sendBroadcast(event)
        settle()
        // No service means the receiver ignored the event.
        val service = shadowOf(app).nextStartedService ?: return null
        val running = Robolectric.buildService(AutostartReceiver.AutostartService::class.java, service).create().startCommand(0, 1).get()
        // The service stops itself after handling its one start.
        assertTrue(shadowOf(running).isStoppedBySelf)
        val started = shadowOf(app).nextStartedActivity ?: return null
        // The clock is started as a new task with CLEAR_TOP, exactly these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, started.flags)
        return started.component!!.className
    }

    private fun plugIn(plugged: Int): String? {
        // A sticky broadcast stays available after it is sent, so code run for
        // ACTION_POWER_CONNECTED, whose intent has no plug type, can read the type from it.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))
        return deliver(Intent(Intent.ACTION_POWER_CONNECTED))
    }

    private fun dock(state: Int) = deliver(Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state))

    @Test
    fun connectingPowerStartsTheClockForTheEnabledPlugTypes() {
        val clock = NightClock::class.java.name
        assertEquals(clock, plugIn(BatteryManager.BATTERY_PLUGGED_AC))
        assertEquals(clock, plugIn(BatteryManager.BATTERY_PLUGGED_WIRELESS))
        assertEquals(null, plugIn(BatteryManager.BATTERY_PLUGGED_USB))
        assertEquals(null, plugIn(0))

        prefs.autoStartUsb.set(true)
        prefs.autoStartPower.set(false)
        prefs.autoStartWireless.set(false)
        assertEquals(clock, plugIn(BatteryManager.BATTERY_PLUGGED_USB))
        assertEquals(null, plugIn(BatteryManager.BATTERY_PLUGGED_AC))
        assertEquals(null, plugIn(BatteryManager.BATTERY_PLUGGED_WIRELESS))
    }

    @Test
    fun aDeskDockStartsTheClockWhenDockStartIsOn() {
        // Dock start is off by default.
        assertEquals(null, dock(Intent.EXTRA_DOCK_STATE_DESK))

        prefs.autoStartDock.set(true)
        for (desk in listOf(Intent.EXTRA_DOCK_STATE_DESK, Intent.EXTRA_DOCK_STATE_LE_DESK, Intent.EXTRA_DOCK_STATE_HE_DESK)) {
            assertEquals(NightClock::class.java.name, dock(desk))
        }
        // Car docks and undocking do not start the clock.
        assertEquals(null, dock(Intent.EXTRA_DOCK_STATE_CAR))
        assertEquals(null, dock(Intent.EXTRA_DOCK_STATE_UNDOCKED))
    }
}
