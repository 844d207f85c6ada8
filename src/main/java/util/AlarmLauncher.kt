package util

import android.app.Activity
import android.content.Intent
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.flavor.AlarmManager

object AlarmLauncher {
    /**
     * Opens the alarm app chosen in the settings, or this app's alarm list when none is chosen.
     */
    fun openAlarm(activity: Activity) {
        val prefs = AppPreferences.getInstance(activity)
        val packageName = prefs.systemAlarmPackageName.get()
        val className = prefs.systemAlarmClassName.get()
        activity.startActivity(if (prefs.useSystemAlarm.get() && packageName != null && className != null)
            Intent().setClassName(packageName, className)
        else
            Intent(activity, AlarmManager::class.java))
    }
}
