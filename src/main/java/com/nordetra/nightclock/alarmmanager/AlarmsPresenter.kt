/*
 * Keeps the in-memory sorted alarm list and the alarm store in step. Each user edit changes the
 * alarm object held in the list, writes it back through insertAlarm, and tells the view which row
 * changed. The store's observed alarms replace the list contents on every emission.
 */
package com.nordetra.nightclock.alarmmanager

import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.content.AlarmRepository
import app.lifecycle.LifecycleTransformer

class AlarmsPresenter(private val view: AlarmsContract.View,
					  private val binder: LifecycleTransformer,
					  private val db: AlarmRepository,
					  private val prefs: AppPreferences,
					  private val list: AlarmList<Alarm>)
	: AlarmsContract.Presenter {

	override fun loadAlarms() {
		// Each emission replaces the list contents in one batch, dropping alarms that are no
		// longer stored.
		binder.bindToLifecycle(db.observeAlarms()).subscribe { alarms ->
			list.replaceItems(alarms)
			view.onAlarmsLoaded()
		}
	}

	override fun deleteAlarm(index: Int) {
		// Removed from the list first, so the returned alarm can be deleted from the store and
		// handed to the view.
		val alarm = list.removeItemAt(index)
		db.deleteAlarm(alarm)
		view.showAlarmDeleted(alarm)
	}

	override fun updateAlarm(alarm: Alarm) {
		// On a sorted list, add replaces an item the callback treats as the same alarm instead of
		// adding a duplicate.
		list.add(alarm)
		db.insertAlarm(alarm)
	}

	/**
	 * Scans every position without stopping at the first match, so each alarm with this id is
	 * updated.
	 */
	override fun updateAlarmTime(alarmId: Long, hour: Int, minute: Int) {
		(0 until list.size).forEach { i ->
			val alarm = list.get(i)
			if (alarm.alarmId == alarmId) {
				alarm.hour = hour
				alarm.minute = minute
				// Setting a new time re-enables the alarm and clears any skip.
				alarm.isEnabled = true
				alarm.skipUntil = 0L
				list.updateItemAt(i, alarm)
				view.showAlarm(alarm)
				db.insertAlarm(alarm)
			}
		}
	}

	override fun updateAlarmLabel(alarmId: Long, label: String) {
		(0 until list.size).forEach { i ->
			val alarm = list.get(i)
			if (alarm.alarmId == alarmId) {
				alarm.label = label
				view.notifyItemChanged(i)
				db.insertAlarm(alarm)
			}
		}
	}

	override fun updateAlarmSound(alarmId: Long, tone: AlarmTone?) {
		// A null tone falls back to the default before it is compared with the preferred ringtone.
		val selectedTone = tone ?: AlarmTone.DEFAULT
		(0 until list.size).forEach { i ->
			val alarm = list.get(i)
			if (alarm.alarmId == alarmId) {
				// a tone equal to the preferred ringtone is stored as no tone
				alarm.ringtone = if (prefs.ringtone.get() == selectedTone.uri) null else selectedTone
				view.notifyItemChanged(i)
				db.insertAlarm(alarm)
			}
		}
	}

	override fun setAlarmEnabled(index: Int, enabled: Boolean) {
		val alarm = list.get(index)
		alarm.isEnabled = enabled
		// The skip is cleared both when enabling and when disabling.
		alarm.skipUntil = 0L
		db.insertAlarm(alarm)
		view.notifyItemChanged(index)
		if (enabled && prefs.mainSwitch.get()) {
			view.showAlarm(alarm)
		}
	}

	override fun setAlarmSkipped(position: Int, skipped: Boolean) {
		val alarm = list.get(position)
		// 0 means not skipped. Otherwise the alarm is skipped until its next trigger time.
		alarm.skipUntil = if (skipped) alarm.nextTriggerTime else 0L
		db.insertAlarm(alarm)
		view.notifyItemChanged(position)
	}

	override fun saveAlarm(alarm: Alarm) {
		db.insertAlarm(alarm)
	}
}
