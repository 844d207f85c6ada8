/*
 * Reads the bundled licenses HTML from a raw resource and shows it in a WebView inside an alert
 * dialog. The dialog has a title and an OK button with no handler, so the button only dismisses
 * it.
 */
package com.nordetra.nightclock.pref

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.webkit.WebView
import com.nordetra.nightclock.free.R
import java.io.IOException

class LicensesDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val licensesHtml = try {
            activity.resources.openRawResource(R.raw.licenses).bufferedReader().use {
                it.readText()
            }
        } catch (e: IOException) {
            // If reading fails, the exception's message, or "error" when it has none, is shown as
            // the page instead of the licenses.
            e.message ?: "error"
        }

        val web = WebView(activity)
        web.loadDataWithBaseURL(null, licensesHtml, "text/html", "UTF-8", null)

        return AlertDialog.Builder(activity)
                .setTitle(R.string.prefs_misc_show_licenses)
                .setView(web)
                .setPositiveButton(android.R.string.ok, null)
                .create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
