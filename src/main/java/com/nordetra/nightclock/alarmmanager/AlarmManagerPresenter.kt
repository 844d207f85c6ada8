/*
 * Handles the screen-level actions. It toggles the stored main switch and then reschedules alarms,
 * cancels a snooze, and saves new alarms. It keeps the snooze bar in step with the alarm service
 * while the lifecycle binding is active.
 */
package com.nordetra.nightclock.alarmmanager

import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmService
import com.nordetra.nightclock.content.AlarmRepository
import app.lifecycle.LifecycleTransformer
import java.util.Calendar

class AlarmManagerPresenter(private val view: AlarmManagerContract.View,
							private val lifecycle: LifecycleTransformer,
							private val registrar: AlarmService,
							private val db: AlarmRepository,
							private val prefs: AppPreferences)
	: AlarmManagerContract.Presenter {
	/**
	 * Cancel-snooze visibility follows registrar.isSnoozing each time alarmChanges emits.
	 */
	override fun start() {
		// initialize UI
		view.updateMainSwitch(prefs.mainSwitch.get(), false)
		// track alarm state changes
		lifecycle.bindToLifecycle(registrar.alarmChanges).subscribe {
			view.setCancelSnoozeVisible(registrar.isSnoozing)
		}
	}

	override fun saveAlarm(alarm: Alarm) {
		// The list view gets the new id only when the insert emits it, while showAlarm below runs
		// without waiting.
		lifecycle.bindToLifecycle(db.insertAlarm(alarm))
				.subscribe { id -> view.getAlarmsView().onAlarmInserted(id) }
		view.getAlarmsView().showAlarm(alarm)
	}

	override fun toggleMainSwitch() {
		// toggle returns the new value, which is shown animated, with a toast, before alarms are
		// rescheduled.
		prefs.mainSwitch.toggle().also {
			view.updateMainSwitch(it, true)
		}
		registrar.reschedule()
	}

	override fun addTestAlarm() {
		// Inserting Alarm - Current Time + 1 minute.
		val now = Calendar.getInstance().apply {
			timeInMillis = System.currentTimeMillis()
			add(Calendar.MINUTE, 1)
		}
		val testAlarm = Alarm().apply {
			// Adding the minute before reading the hour handles rollover, e.g. 23:59 becomes
			// 00:00.
			hour = now.get(Calendar.HOUR_OF_DAY)
			minute = now.get(Calendar.MINUTE)
			label = "Test Alarm"
		}
		db.insertAlarm(testAlarm)
		view.getAlarmsView().showAlarm(testAlarm)
	}

	override fun cancelSnooze() {
		registrar.dismiss()
	}
}
