/*
 * Shows a TimePicker in an OK/Cancel alert dialog and reports the confirmed time together with the
 * alarm id stored in its arguments. The OK button is handed to the picker once the dialog is
 * shown. Pressing OK delivers the hour and minute to the target fragment or, failing that, the
 * activity.
 */
package com.nordetra.nightclock.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import com.nordetra.nightclock.free.R
import fragment.ext.withArguments

class TimePickerDialog : AppCompatDialogFragment(), DialogInterface.OnClickListener {

	companion object {
		fun newInstance(alarmId: Long): TimePickerDialog {
			return TimePickerDialog().withArguments("alarm_id" to alarmId)
		}
	}

	interface Listener {
		fun onTimeSet(alarmId: Long, hour: Int, minute: Int)
	}

	private lateinit var timePicker: TimePicker

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val context: Context = activity
		// Giving the view an id lets the view hierarchy save and restore the typed digits when the
		// dialog is recreated.
		timePicker = TimePicker(context).apply {
			id = R.id.time_picker
		}
		val d = AlertDialog.Builder(context)
			.setTitle(null as CharSequence?)
			.setView(timePicker)
			.setPositiveButton(android.R.string.ok, this)
			.setNegativeButton(android.R.string.cancel, null)
			.create()
		// Dialog buttons exist only after show, so this is the earliest point the picker can take
		// control of the OK button.
		d.setOnShowListener {
			timePicker.setOkButton(d.getButton(DialogInterface.BUTTON_POSITIVE))
		}
		return d
	}

	override fun onClick(dialog: DialogInterface, which: Int) {
		// The target fragment wins over the activity; if neither implements Listener, the click
		// throws.
		val listener = targetFragment as? Listener ?:
		(activity as? Listener) ?: throw IllegalStateException(
			"either the target fragment or the activity must implement TimePickerDialog.Listener")
		val alarmId = arguments.getLong("alarm_id")
		listener.onTimeSet(alarmId, timePicker.hour, timePicker.minute)
	}
}
