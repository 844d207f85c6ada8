/*
 * Applies a setting that the plug-in host fires. For setting_id 1, it writes the stored night-mode
 * flag into the app's nightModeActive preference; it ignores other actions and ids.
 */
package com.nordetra.nightclock.locale

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.nordetra.nightclock.AppPreferences

class FireSettingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == PluginIntents.fireSettingAction) {
            // A missing bundle becomes an empty one, so the id reads -1 and nothing happens.
            val settingExtra: Bundle = intent.getBundleExtra(PluginIntents.bundleExtra)?: Bundle.EMPTY

            when (settingExtra.getInt("setting_id", -1)) {
                1 -> {
                    // If the flag is missing, it reads as false, which turns night mode off.
                    val nightModeActive = settingExtra.getBoolean("extra_night_mode")
                    AppPreferences.getInstance(context).nightModeActive.set(nightModeActive)
                }
            }
        }
    }
}
