/*
 * Shows a dialog for editing an alarm's label. The text field is filled from the "label" argument.
 * Tapping OK or pressing the keyboard's Done action sends the text, along with "alarm_id", to the
 * target fragment as a RESULT_OK result, then closes the dialog. Cancel has no listener, so
 * nothing is sent back.
 */
package com.nordetra.nightclock.widget

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.WindowManager.LayoutParams
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.nordetra.nightclock.free.R
import org.jetbrains.anko.bundleOf

class LabelDialogFragment : DialogFragment(), DialogInterface.OnClickListener {

    companion object

    private lateinit var editText: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_label, null)
        editText = view.findViewById(R.id.label)
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveLabel()
                true
            } else false
        }

        // Fills the text only on first creation, so a recreated dialog doesn't overwrite the text
        // the user was typing.
        if (savedInstanceState == null) {
            editText.setText(arguments?.getString("label"))
        }

        val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.alarm_item_name)
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create()

        editText.requestFocus()

        // Opens the soft keyboard together with the dialog, matching the focus request above.
        dialog.window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return dialog
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        saveLabel()
    }

    private fun saveLabel() {
        val newLabel = editText.text.toString()
        val alarmId = arguments.getLong("alarm_id")

        // Calls the target fragment's onActivityResult directly, with the request code set through
        // setTargetFragment. The alarm id comes back with the label so the receiver knows which
        // alarm to update.
        targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK,
                Intent().putExtras(bundleOf("label" to newLabel, "alarm_id" to alarmId)))

        dismiss()
    }
}
