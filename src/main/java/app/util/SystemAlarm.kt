package app.util

import com.nordetra.nightclock.AppPreferences

/**
 * Forgets the alarm app chosen in the settings, so this app's own alarms are used again.
 */
fun AppPreferences.clearSystemAlarm() {
    edit().useSystemAlarm().set(false)
            .systemAlarmPackageName().set(null)
            .systemAlarmClassName().set(null)
            .apply()
}
