/*
 * Two methods receive an alarm; which one is called depends on the skip-UI request.
 */
package api

import com.nordetra.nightclock.alarm.Alarm

interface AlarmCallbacks {
    fun onAlarmSkipUi(alarm: Alarm)
    fun onAlarmShowUi(alarm: Alarm)
}
