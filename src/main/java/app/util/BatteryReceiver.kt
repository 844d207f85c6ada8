/*
 * Listens for battery, power-disconnect and dock broadcasts and forwards them to a BatteryListener
 * as a percentage or a disconnect signal. Battery updates are forwarded whenever they arrive.
 * Disconnect and undock events are dropped unless the receiver is registered and at least 3000 ms
 * of uptime have passed since registration. Because the battery broadcast is sticky, registering
 * normally delivers a current level at once. The registered flag makes repeated register or
 * unregister calls do nothing.
 */
package app.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.os.SystemClock

class BatteryReceiver(private val listener : BatteryListener) : BroadcastReceiver() {

    companion object {
        private val filter = IntentFilter().apply {
            // Battery level tracking
            addAction(Intent.ACTION_BATTERY_CHANGED)

            // Notify the listener when the device is unplugged or undocked
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_DOCK_EVENT)
        }
    }

    // Registration state and time; power events arriving shortly after
    // registering are ignored.
    private var registered = false
    private var registeredAt = 0L

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        when {
            action == Intent.ACTION_BATTERY_CHANGED -> {
                val extras = intent.extras ?: Bundle.EMPTY
                extras.dispatchBatteryExtras()
            }
            !registered -> {
                // Ignored while not registered
            }
            // Uptime is monotonic, so changing the wall clock cannot shorten or stretch this
            // window.
            SystemClock.uptimeMillis() - registeredAt < 3000 -> {
                // Ignore power events right after registering
            }
            action == Intent.ACTION_POWER_DISCONNECTED -> {
                listener.onPowerDisconnected()
            }
            action == Intent.ACTION_DOCK_EVENT -> {
                // The -1 default means a missing extra is not treated as undocked.
                val dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1)
                if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                    listener.onPowerDisconnected()
                }
            }
        }
    }

    fun register(context: Context) {
        if (!registered) {
            registeredAt = SystemClock.uptimeMillis()
            context.registerReceiver(this, filter)
            registered = true
        }
    }

    fun unregister(context: Context) {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    private fun Bundle.dispatchBatteryExtras() {
        val level = getInt(BatteryManager.EXTRA_LEVEL, -1)
        val scale = getInt(BatteryManager.EXTRA_SCALE, -1)
        // Any nonzero plug type counts as plugged.
        val plugged = getInt(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // Both values must be positive, so a missing extra (-1) or a level of 0 sends nothing;
        // e.g. level 45 with scale 50 gives 45*100/50 = 90, with integer division truncating.
        if (level > 0 && scale > 0) {
            listener.onBatteryLevel(level * 100 / scale, plugged)
        }

    }

    interface BatteryListener {
        fun onBatteryLevel(percent: Int, plugged: Boolean)
        fun onPowerDisconnected()
    }
}
