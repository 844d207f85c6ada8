/*
 * Splits the alarm list into a view that renders changes and a presenter that edits alarms and
 * writes them to the store.
 */
package com.nordetra.nightclock.alarmmanager

import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmTone

interface AlarmsContract {
	interface View {

		fun onAlarmInserted(id: Long)

		fun notifyItemChanged(index: Int)

		fun showAlarm(alarm: Alarm)

		fun showAlarmDeleted(alarm: Alarm)

		fun onAlarmsLoaded()

	}

	interface Presenter {

		fun loadAlarms()

		/**
		 * Index methods refer to positions in the presenter's list, while the update methods find
		 * alarms by id.
		 */
		fun deleteAlarm(index: Int)

		fun setAlarmEnabled(index: Int, enabled: Boolean)

		fun updateAlarmTime(alarmId: Long, hour: Int, minute: Int)

		fun updateAlarmSound(alarmId: Long, tone: AlarmTone?)

		fun updateAlarmLabel(alarmId: Long, label: String)

		fun updateAlarm(alarm: Alarm)

		fun setAlarmSkipped(position: Int, skipped: Boolean)

		fun saveAlarm(alarm: Alarm)

	}
}
