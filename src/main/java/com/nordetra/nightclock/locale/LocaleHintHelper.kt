/*
 * Shows a one-time dialog that names an installed app which receives the plug-in request
 * broadcast. The shown flag is stored only after the dialog appears, so later calls keep checking
 * until such an app exists.
 */
package com.nordetra.nightclock.locale

import android.content.Intent
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.support.v4.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.nordetra.nightclock.free.R

object LocaleHintHelper {
    private val hintShownKey = "localeHintShown"

    /**
     * Returns true only when the dialog was shown during this call.
     */
    fun showHintIfNeeded(activity: FragmentActivity) : Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        if (prefs.getBoolean(hintShownKey, false)) {
            return false
        }

        val packageManager = activity.packageManager

        val appLabel = findReceiverLabel(packageManager)
        if (appLabel != null) {
            MaterialDialog.Builder(activity)
                    .title(R.string.locale_hint_title)
                    .content(activity.getString(R.string.locale_hint_message, appLabel))
                    .positiveText(android.R.string.ok)
                    .show()

            // Setting the flag here means the check at the start returns false on every later
            // call.
            prefs.edit().putBoolean(hintShownKey, true).apply()
            return true
        } else {
            return false
        }
    }

    private fun findReceiverLabel(manager: PackageManager): CharSequence? {
        // Disabled receivers are included, and only the first match supplies the label.
        val resolvedHost = manager.queryBroadcastReceivers(Intent(PluginIntents.requestQueryAction), PackageManager.GET_DISABLED_COMPONENTS).firstOrNull()

        if (resolvedHost != null) {
            return manager.getApplicationLabel(resolvedHost.activityInfo.applicationInfo)
        } else {
            return null
        }
    }
}
