/*
 * Launches the NightClock activity when the device is placed in a desk dock or connected to a
 * charger, depending on user preferences. The receiver only filters dock and power-connected
 * broadcasts and hands them, with their extras, to the nested AutostartService. The service reads
 * AppPreferences to decide whether to launch. It handles one intent per start, then stops itself
 * and returns START_NOT_STICKY so the system does not restart it.
 */
package com.nordetra.nightclock

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.IBinder
import com.nordetra.nightclock.flavor.NightClock
import org.jetbrains.anko.intentFor

class AutostartReceiver : BroadcastReceiver() {

    /**
     * Forwards dock and power connection events to [AutostartService].
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (
            action == Intent.ACTION_DOCK_EVENT
            || action == Intent.ACTION_POWER_CONNECTED) {
            // Copies the original action and extras so the service can read EXTRA_DOCK_STATE from
            // its own intent.
            val startIntent = context.intentFor<AutostartService>()
                .setAction(action)
                .putExtras(intent)
            context.startService(startIntent)
        }
    }

    class AutostartService : Service() {
        override fun onBind(intent: Intent): IBinder? = null

        override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
            val prefs = AppPreferences.getInstance(this)
            val action = intent.action

            action?.let {
                when (action) {
                    Intent.ACTION_POWER_CONNECTED -> {
                        // Passing a null receiver registers nothing and just returns the sticky
                        // ACTION_BATTERY_CHANGED intent, which reports the current plug type. A
                        // missing EXTRA_PLUGGED gives -1, which matches no charge source.
                        val batteryStatus = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                        val plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                        val usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB
                        val acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC
                        val wirelessCharge = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS

                        // Each charge source is gated by its own preference. For example, AC power
                        // with autoStartPower off launches nothing even when autoStartUsb is on.
                        if (acCharge && prefs.autoStartPower.get()
                                || usbCharge && prefs.autoStartUsb.get()
                                || wirelessCharge && prefs.autoStartWireless.get()) {
                            startNightClock()
                        }
                    }
                    Intent.ACTION_DOCK_EVENT -> {
                        val state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1)
                        // Only desk dock states count. Car docks, undocking and a missing extra
                        // (-1) never launch the clock.
                        if ((state == Intent.EXTRA_DOCK_STATE_DESK
                                || state == Intent.EXTRA_DOCK_STATE_LE_DESK
                                || state == Intent.EXTRA_DOCK_STATE_HE_DESK)
                            && prefs.autoStartDock.get()) {
                            startNightClock()
                        }
                    }
                }
            }
            stopSelf()
            return START_NOT_STICKY
        }

        private fun startNightClock() {
            // NEW_TASK is required to start an activity from a service context. CLEAR_TOP closes
            // any activities stacked above an existing NightClock in its task.
            startActivity(intentFor<NightClock>().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }
}
