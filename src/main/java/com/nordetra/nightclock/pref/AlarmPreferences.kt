/*
 * Hosts the alarm settings screen. The activity adds a preference fragment once, and that fragment
 * loads the alarm preferences and guards the ringtone choice so a tone is stored only when
 * external storage can be read. If that permission is missing, the picked URI is held in
 * pickedRingtone and kept across recreation through the saved state. It is written and summarized
 * later in onRequestPermissionsResult. When the activity stops, it tells the backup manager that
 * its data changed.
 */
package com.nordetra.nightclock.pref

import android.Manifest
import android.app.backup.BackupManager
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.Preference
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import analytics.AnalyticsPreferenceFragment
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.hasPermission
import permissions.PermissionsCompat

open class AlarmPreferences : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, AlarmPreferenceFragment())
                    .commit()
        }
    }

    /**
     * Called by the fragment right after it loads its preferences; it does nothing here, so
     * subclasses can override it to adjust the fragment.
     */
    open protected fun attachFragment(fragment: android.preference.PreferenceFragment) {
    }

    override fun onStop() {
        super.onStop()
        BackupManager.dataChanged(packageName)
    }

    class AlarmPreferenceFragment : AnalyticsPreferenceFragment(), PermissionsCompat.OnRequestPermissionsResultCallback {
        private lateinit var ringtonePreference: Preference
        private var pickedRingtone: String? = null

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)

            addPreferencesFromResource(R.xml.alarm)
            (activity as AlarmPreferences).attachFragment(this)

            ringtonePreference = findPreference("ringtone")
            // This listener is set before bindPreference runs, so bindPreference wraps it and
            // updates the summary only when it returns true.
            ringtonePreference.setOnPreferenceChangeListener { preference, newValue ->
                newValue as String

                val readExternalStorage =
                        activity.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)

                var result = false

                when {
                    // Return false so nothing is saved yet; the pick is kept and stored only if
                    // the permission request is granted.
                    !readExternalStorage -> {
                        pickedRingtone = newValue
                        PermissionsCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_REQUEST_READ_EXTERNAL_STORAGE)
                        result = false
                    }
                    // An empty pick is stored as the silent tone's URI; returning false stops the
                    // empty string from overwriting it, so the summary is updated by hand.
                    TextUtils.isEmpty(newValue) -> {
                        // The silent tone's URI is written directly because the returned false
                        // keeps the listener chain from saving or summarizing.
                        preference.sharedPreferences.edit().putString(preference.key, AlarmTone.SILENT.uri).apply()
                        RingtoneSummaryUpdater.updateSummary(preference, AlarmTone.SILENT.uri)
                    }
                    else -> {
                        result = true
                    }
                }

                result
            }

            // Restores a pick still waiting for a permission answer, for example after rotation
            // while the permission dialog is shown.
            if (savedInstanceState != null) {
                pickedRingtone = savedInstanceState.getString(STATE_PICKED_RINGTONE)
            }

            RingtoneSummaryUpdater.bindPreference(ringtonePreference)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // An interrupted request delivers empty results, so nothing is stored; a denial also
            // leaves the previous ringtone in place.
            if (grantResults.isEmpty()) {
                return
            }

            when (requestCode) {
                PERMISSION_REQUEST_READ_EXTERNAL_STORAGE ->
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ringtonePreference.sharedPreferences.edit().putString(ringtonePreference.key, pickedRingtone).apply()
                        RingtoneSummaryUpdater.updateSummary(ringtonePreference, pickedRingtone)
                    }
            }
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            outState.putString(STATE_PICKED_RINGTONE, pickedRingtone)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        companion object {
            /**
             * Request code that onRequestPermissionsResult matches to recognize its own storage
             * request.
             */
            private val PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 1
            private val STATE_PICKED_RINGTONE = "picked_ringtone"
        }
    }
}
