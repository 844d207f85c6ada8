/*
 * Hosts the alarm list screen. It builds the presenter and wires the cancel-snooze button, the add
 * button and the main-switch menu item to it. It then renders the switch and snooze state the
 * presenter pushes back. New alarm times come from a time picker whose id decides what onTimeSet
 * builds.
 */
package com.nordetra.nightclock.alarmmanager

import android.annotation.SuppressLint
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.applyElevation
import com.nordetra.nightclock.asNightclockApplication
import com.nordetra.nightclock.content.alarmStore
import com.nordetra.nightclock.flavor.AlarmPreferences
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.widget.TimePickerDialog
import app.lifecycle.LifecycleTransformer
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import app.util.BaseActivity
import app.util.ToastHelper
import app.util.showSafely

@SuppressLint("Registered")
open class AlarmManagerActivity : BaseActivity(), AlarmManagerContract.View, TimePickerDialog.Listener {
	private lateinit var presenter: AlarmManagerContract.Presenter

	private var switchItem: MenuItem? = null

	/**
	 * Looked up on every access rather than cached, so these must not be read before
	 * setContentView in onCreate.
	 */
	private val cancelSnoozeContainer: View get() = findViewById(R.id.cancelSnoozeContainer)
	private val cancelSnooze: View get() = findViewById(R.id.cancelSnooze)
	private val addAlarmFab: View get() = findViewById(R.id.addAlarmFab)

	/**
	 * Elevation for the cancel-snooze bar while the list is scrolled away from the top; computed
	 * once and unsynchronised, so it is only read on the main thread.
	 */
	private val snoozeElevation: Float by lazy(LazyThreadSafetyMode.NONE) {
		dip(4).toFloat()
	}

	override fun updateMainSwitch(on: Boolean, animate: Boolean) {
		switchItem?.also {
			it.setTitle(if (on) R.string.deactivate else R.string.activate)
			// The icon must be a TransitionDrawable whose first layer means on and second means
			// off.
			val drawable = it.icon as TransitionDrawable
			if (animate) {
				val duration = resources.getInteger(android.R.integer.config_shortAnimTime)
				if (on) drawable.reverseTransition(duration) else drawable.startTransition(
						duration)
			} else {
				// Without animation, reset shows the first layer at once and a zero-length
				// transition jumps to the second.
				if (on) drawable.resetTransition() else drawable.startTransition(0)
			}
		}
		// Only animated updates, as sent by toggleMainSwitch, show a toast; the silent syncs from
		// onCreateOptionsMenu and start do not.
		if (animate) {
			ToastHelper.showToast(this, if (on) R.string.main_switch_on else R.string.main_switch_off)
		}
	}

	override fun setCancelSnoozeVisible(visible: Boolean) {
		cancelSnoozeContainer.visibility = if (visible) View.VISIBLE else View.GONE
	}

	override fun getAlarmsView(): AlarmsContract.View {
		return alarmsFragment
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.alarm_manager, menu)
		switchItem = menu.findItem(R.id.main_switch).also {
			val drawable = it.icon as TransitionDrawable
			drawable.setCrossFadeEnabled(true)
		}
		// Calls to updateMainSwitch made before the menu existed were dropped by the null check,
		// so the new item is synced here.
		updateMainSwitch(AppPreferences.getInstance(this).mainSwitch.get(), false)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.main_switch -> presenter.toggleMainSwitch()
			R.id.preferences -> startActivity<AlarmPreferences>()
			else -> return super.onOptionsItemSelected(item)
		}
		return true
	}

	/**
	 * Any id other than -2, such as -1 from the add button, saves a fresh Alarm holding only the
	 * picked time.
	 */
	override fun onTimeSet(id: Long, hour: Int, minute: Int) {
		// -2 is the dialog opened for a time picked from the intent
		val alarm = if (id == -2L) intent.getParcelableExtra<Alarm>(extra_alarm) else null
		(alarm ?: Alarm()).apply {
			this.hour = hour
			this.minute = minute
		}.also(presenter::saveAlarm)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.alarm_manager)
		presenter = AlarmManagerPresenter(
				this,
				LifecycleTransformer.forActivity(this),
				asNightclockApplication().alarmRegistrar,
				alarmStore,
				AppPreferences.getInstance(this))

		cancelSnooze.setOnClickListener { presenter.cancelSnooze() }
		addAlarmFab.setOnClickListener {
			TimePickerDialog.newInstance(-1L)
					.showSafely(supportFragmentManager)
		}

		supportActionBar!!.setDisplayHomeAsUpEnabled(true)

		// Flattens the cancel-snooze bar while the list sits at the top and raises it once
		// scrolled.
		alarmsFragment.scrollStateObservable.subscribe { atTop ->
			cancelSnoozeContainer.applyElevation(if (atTop) 0f else snoozeElevation)
		}
		// Only on first creation, so a recreated activity does not open the picker a second time;
		// the answer returns through onTimeSet with id -2.
		if (intent.action == action_pick_time_for_alarm && savedInstanceState == null) {
			TimePickerDialog.newInstance(-2L)
					.showSafely(supportFragmentManager)
		}
	}

	/**
	 * The cast fails if the layout holds no AlarmsFragment under this id.
	 */
	private val alarmsFragment: AlarmsFragment
		get() = supportFragmentManager.findFragmentById(R.id.alarms_fragment) as AlarmsFragment

	override fun onResume() {
		super.onResume()
		// On every resume the presenter re-reads the switch and subscribes to alarm changes again.
		presenter.start()
	}

	companion object {
		const val extra_alarm = "extra_alarm"
		const val action_pick_time_for_alarm = "pick_time_for_alarm"
	}
}
