package com.nordetra.nightclock

import android.content.Context

object VersionTracker {
    private val SAME = 0
    val CHANGED = 1
    private val FIRST_RUN = 2
    /**
     * Checks if the currently seen version is different from the version used to store preferences.
     *
     * @param context a valid context
     * @return one of `SAME`, `CHANGED` or `FIRST_RUN`
     */
    fun checkVersion(context: Context): Int {
        val pref = AppPreferences.getInstance(context).prefsVersionKey
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val previousVersion = pref.get()
        // The current version is stored before returning, so a second call returns SAME. For
        // example, stored "1.2" and running "1.3" returns CHANGED and stores "1.3".
        pref.set(versionName)
        // Null only when no version was ever stored.
        return if (previousVersion == null) {
            FIRST_RUN
        } else {
            if (previousVersion != versionName) CHANGED else SAME
        }
    }
}
