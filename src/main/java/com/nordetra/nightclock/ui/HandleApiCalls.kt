/*
 * Turns external alarm-clock intents into actions, then finishes at once with RESULT_OK. A
 * set-alarm request turns the main switch on and hands the extras, with this activity as the
 * AlarmCallbacks, to AlarmIntentHandler. onAlarmSkipUi stores the alarm on a background task and
 * toasts its time, while onAlarmShowUi opens the time picker instead. A dismiss request runs a
 * background task that stops a ringing alarm, ends a snooze, or skips or disables the next alarm.
 * Each call is tracked with its action and calling package.
 */
package com.nordetra.nightclock.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.AlarmClock
import android.text.format.DateUtils
import android.widget.Toast
import analytics.AnalyticsEvent
import api.AlarmCallbacks
import api.AlarmIntentHandler
import app.util.AsyncTaskBase
import android.support.v4.content.LocalBroadcastManager
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.NightclockApplication
import com.nordetra.nightclock.asNightclockApplication
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmIntents
import com.nordetra.nightclock.content.AlarmStore
import com.nordetra.nightclock.content.alarmStore
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.locale.ConditionStore

/**
 * Activity that receives calls to the API i.e. actions of [AlarmClock.ACTION_SET_ALARM]
 * or [AlarmClock.ACTION_DISMISS_ALARM]
 */
class HandleApiCalls : Activity(), AlarmCallbacks {


	override fun onAlarmSkipUi(alarm: Alarm) {
		// The application context is used because this activity finishes at the end of onCreate
		// while the task may still be running.
		val context = this.applicationContext
		SetAlarmTask(context).execute(alarm)
	}

	override fun onAlarmShowUi(alarm: Alarm) {
		val context = this.applicationContext
		// FLAG_ACTIVITY_NEW_TASK is required here because the activity is started from the
		// application context, not from an activity.
		context.startActivity(AlarmIntents.pickTimeIntent(context, alarm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
	}

	@SuppressLint("InlinedApi")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Missing extras become an empty Bundle, so the handler always receives a non-null Bundle.
		val extras = intent.extras ?: Bundle.EMPTY
		when (intent.action) {
			AlarmClock.ACTION_SET_ALARM -> {
				// The switch goes on first: the alarm is stored and scheduled off the main thread.
				AppPreferences.getInstance(this).mainSwitch.set(true)
				AlarmIntentHandler.handleIntent(extras, this)
			}
			AlarmClock.ACTION_DISMISS_ALARM -> dismissAlarm()
		}
		// Tracking runs for every action, including ones neither branch handles, and a missing
		// calling package is recorded as "-".
		NightclockApplication.getTracker(this).track(
			AnalyticsEvent("API Call", intent.action!!).putAttribute(
				"calling package",
				callingPackage ?: "-"
			)
		)
		setResult(Activity.RESULT_OK)
		finish()
	}

	private fun dismissAlarm() {
		val context: Context = applicationContext
		DismissAlarmTask(context).execute()
	}

	private class SetAlarmTask internal constructor(
		context: Context) :
		AsyncTaskBase<Alarm, Void, Alarm, Context>(context) {

		override fun runInBackground(context: Context, vararg alarms: Alarm): Alarm? {
			// Only the first alarm passed to execute is used.
			val newAlarm: Alarm = alarms[0]
			val store: AlarmStore = AlarmStore.getInstance(context)
			return AlarmIntentHandler.resolveAlarm(newAlarm, store)
		}

		override fun onResult(context: Context, alarm: Alarm) {
			// Only the time of day of the next trigger is shown, so the toast names no date.
			val alarmString = DateUtils.formatDateTime(
				context,
				alarm.nextTriggerTime, DateUtils.FORMAT_SHOW_TIME)
			Toast.makeText(context,
				context.resources.getString(R.string.alarm_set_for, alarmString),
				Toast.LENGTH_SHORT).show()
		}

	}

	private class DismissAlarmTask internal constructor(context: Context) :
		AsyncTaskBase<Void?, Void, Void, Context>(context) {

		override fun runInBackground(context: Context, vararg nothing: Void?): Void? {
			val application = context.asNightclockApplication()
			val alarmService = application.alarmRegistrar
			// A negative id means nothing is ringing. The checks run in order: ringing first, then
			// snoozing, then the next stored alarm.
			val ringingAlarmId: Long = ConditionStore.getRingingAlarmId(context)
			if (ringingAlarmId >= 0) {
				// send an intent to the AlarmActivity if an alarm is currently ringing.
				val intent = Intent("AlarmActivity.dismiss.alarm")
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
			} else if (alarmService.isSnoozing) {
				alarmService.dismiss()
			} else {
				val store = context.alarmStore
				// If there is no next alarm, nothing is changed or stored.
				val alarm: Alarm? = store.getNextAlarm()
				alarm?.run { // Skip the next occurrence of a repeating alarm, otherwise disable it
					// A repeating alarm is skipped until its own next trigger so just that
					// occurrence is skipped; a one-time alarm is disabled.
					if (alarm.repeat.isAnyEnabled()) {
						alarm.skipUntil = alarm.nextTriggerTime
					} else {
						alarm.isEnabled = false
					}
					// The store is written in both cases, so the skip or the disable is persisted.
					store.upsertAlarm(alarm)
				}
			}
			return null
		}

	}
}
