/*
 * Builds Intents for the AlarmManager class imported from the flavor package. One carries only an
 * alarm id, and one carries the pick-time action with the whole Alarm. It also has a helper that
 * finds six o'clock on the previous day.
 */
package com.nordetra.nightclock.alarm

import android.content.Context
import android.content.Intent
import com.nordetra.nightclock.alarmmanager.AlarmManagerActivity
import com.nordetra.nightclock.flavor.AlarmManager
import org.jetbrains.anko.intentFor
import java.util.Calendar

const val EXTRA_ALARM_ID = "extra_alarm_id"

object AlarmIntents {

    /**
     * Steps back one calendar day, then sets the time to 06:00:00.000, so 02:00 or 23:00 on the
     * 10th both give 06:00 on the 9th.
     */
    @JvmStatic
    fun getPreviousSixAm(time: Long): Long {
        val cal = Alarm.calendarHolder.get()
        cal.timeInMillis = time
        cal.add(Calendar.DAY_OF_MONTH, -1)
        cal.set(Calendar.HOUR_OF_DAY, 6)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    @JvmStatic
    fun alarmIntent(context: Context, alarmId: Long): Intent {
        return context.intentFor<AlarmManager>()
                .putExtra(EXTRA_ALARM_ID, alarmId)
    }

    /**
     * The Alarm itself goes in as an extra under AlarmManagerActivity's key, together with the
     * pick_time_for_alarm action.
     */
    fun pickTimeIntent(context: Context, alarm: Alarm): Intent {
        return context.intentFor<AlarmManager>()
                .setAction("pick_time_for_alarm")
                .putExtra(AlarmManagerActivity.extra_alarm, alarm)
    }


}
