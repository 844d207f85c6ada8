/*
 * Pairs the alarm manager screen with its presenter, which drives the main switch and snooze bar
 * and reaches the list through getAlarmsView.
 */
package com.nordetra.nightclock.alarmmanager

import com.nordetra.nightclock.alarm.Alarm

interface AlarmManagerContract {
	interface View {

		fun updateMainSwitch(on: Boolean, animate: Boolean)

		fun setCancelSnoozeVisible(visible: Boolean)

		fun getAlarmsView(): AlarmsContract.View

	}

	interface Presenter {

		fun start()

		fun saveAlarm(alarm: Alarm)

		fun toggleMainSwitch()

		fun addTestAlarm()

		fun cancelSnooze()

	}
}
