/*
 * Shows each bound preference's current value as its summary and keeps that summary updated on
 * every accepted change. bindPreference wraps any existing change listener, so that listener still
 * decides whether a value is saved. After it accepts, updateSummary formats the value by
 * preference type. List preferences show the label of the matching entry. Ringtone preferences
 * show the tone's title, or the silent label. Other preferences show the raw string.
 */
package com.nordetra.nightclock.pref

import android.media.RingtoneManager
import android.net.Uri
import android.preference.ListPreference
import android.preference.Preference
import android.preference.Preference.OnPreferenceChangeListener
import android.preference.RingtonePreference
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.free.R

// Keeps a preference's summary in sync with its stored value.
object RingtoneSummaryUpdater {
    /**
     * Shared by every preference that has no listener of its own; because it always accepts, each
     * change is summarized.
     */
    private val defaultListener = ChainedChangeListener(AlwaysAcceptListener)

    @JvmStatic
    fun bindPreference(preference: Preference) {
        val listener =
                if (preference.onPreferenceChangeListener == null)
                    defaultListener
                else
                    ChainedChangeListener(preference.onPreferenceChangeListener)

        preference.onPreferenceChangeListener = listener

        // Sets the first summary from the stored value; a missing key gives "", which a ringtone
        // preference shows as silent.
        updateSummary(preference,
                preference.sharedPreferences.getString(preference.key, ""))
    }

    fun updateSummary(preference: Preference, value: Any?) {
        // A null value becomes the text "null", which matches no list entry and is not treated as
        // silent.
        val stringValue = value.toString()

        when (preference) {
            is ListPreference -> {
                val prefIndex = preference.findIndexOfValue(stringValue)
                // A value not among the entry values gives index -1, which clears the summary.
                val valueString = if (prefIndex >= 0) preference.entries[prefIndex] else null
                preference.summary = valueString
            }

            is RingtonePreference -> {
                val summary = if (stringValue.isEmpty() || stringValue == AlarmTone.SILENT.parsedUri.toString()) {
                    preference.context.getString(R.string.ringtone_silent)
                } else {
                    val ringtone = RingtoneManager.getRingtone(preference.context, Uri.parse(stringValue))
                    // If the tone cannot be resolved, getRingtone may return null, and the summary
                    // then becomes null.
                    ringtone?.getTitle(preference.context)
                }
                preference.summary = summary
            }

            else -> preference.summary = stringValue
        }
    }

    private class ChainedChangeListener(private val listener: OnPreferenceChangeListener) : OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, value: Any?): Boolean {
            // Vetoed values skip the summary update, so the summary still shows the value that was
            // kept.
            return if (!listener.onPreferenceChange(preference, value)) {
                false
            } else {
                updateSummary(preference, value)
                true
            }
        }
    }


    private object AlwaysAcceptListener : OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference?, value: Any?): Boolean = true
    }
}
