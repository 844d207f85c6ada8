/*
 * Keeps the id of the currently ringing alarm in default shared preferences, using -1 for none.
 * Each change broadcasts a request, so the plug-in host queries the condition again.
 */
package com.nordetra.nightclock.locale

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.nordetra.nightclock.alarm.Alarm

object ConditionStore {

    fun setRingingAlarm(context: Context, alarm: Alarm?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A null alarm stores -1, which makes isRinging false.
        prefs.edit().putLong("CurrentAlarm_ringingAlarmId", alarm?.alarmId ?: -1).apply()

        // The host answers this broadcast with a query that QueryConditionReceiver resolves
        // through isRinging.
        context.sendBroadcast(Intent(PluginIntents.requestQueryAction)
                .putExtra(PluginIntents.activityExtra, EditConditionActivity::class.java.name))
    }

    fun getRingingAlarmId(context: Context) : Long {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getLong("CurrentAlarm_ringingAlarmId", -1)
    }

    fun isRinging(context: Context) : Boolean {
        // Any id of zero or more counts as ringing, so an alarm with id 0 is still reported as
        // ringing.
        return getRingingAlarmId(context) >= 0
    }
}
