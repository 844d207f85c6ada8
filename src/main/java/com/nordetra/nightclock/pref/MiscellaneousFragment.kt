/*
 * Hosts the miscellaneous settings: alarm backup and restore, a licenses dialog, and choosing
 * which app handles alarms. onActivityCreated loads the preference XML, wires click listeners and
 * registers a SharedPreferences listener, which onDestroy removes; every click goes through
 * onPreferenceClick. Backup and restore first check storage permission, requesting it under
 * request codes 1 and 2, which onRequestPermissionsResult maps back. Once granted, runWithProgress
 * runs the store action on the io scheduler while the row's spinner shows. Picking an alarm app
 * either stores its package, class and a use flag in AppPreferences or clears them.
 */
package com.nordetra.nightclock.pref

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceManager
import android.provider.AlarmClock
import android.support.v4.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.NightclockApplication
import com.nordetra.nightclock.bindFragment
import com.nordetra.nightclock.content.AlarmStore
import com.nordetra.nightclock.content.alarmStore
import com.nordetra.nightclock.free.R
import analytics.AnalyticsPreferenceFragment
import analytics.AnalyticsEvent
import app.util.ToastHelper
import app.util.clearSystemAlarm
import app.util.showSafely
import permissions.PermissionsCompat
import rx.Observable
import rx.schedulers.Schedulers
import rx.util.async.Async
import java.util.concurrent.TimeUnit

class MiscellaneousFragment : AnalyticsPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener, PermissionsCompat.OnRequestPermissionsResultCallback {

    companion object { }

    /**
     * Default SharedPreferences, kept so the change listener can be unregistered on the same
     * instance.
     */
    private lateinit var settings: SharedPreferences
    private lateinit var prefs: AppPreferences

    /**
     * Backup and restore rows, whose spinners runWithProgress toggles.
     */
    private lateinit var backup: ProgressPreference
    private lateinit var restore: ProgressPreference

    private lateinit var pickAlarmAppPreference: Preference


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        settings = PreferenceManager.getDefaultSharedPreferences(activity)
        prefs = AppPreferences.getInstance(activity)

        // Must run before any findPreference call, or the lookups below find nothing.
        addPreferencesFromResource(R.xml.prefs_miscellaneous)

        (activity as PrefFragmentHost).registerFragment(this)

        // The cast throws if the key is missing or the row is not a ProgressPreference.
        backup = findPreference("backup") as ProgressPreference
        restore = findPreference("restore") as ProgressPreference

        backup.onPreferenceClickListener = this
        restore.onPreferenceClickListener = this

        findPreference("show_licenses").onPreferenceClickListener = this
        pickAlarmAppPreference = findPreference("pick_alarm_app")
        pickAlarmAppPreference.onPreferenceClickListener = this

        // updateSummary may clear a stale choice through prefs, and the listener is already
        // registered when it does.
        settings.registerOnSharedPreferenceChangeListener(this)
        updateSummary()
    }


    /**
     * Returns true for the four handled rows, so no other click handling runs for them.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (preference.key) {
            backup.key -> {
                checkBackupPermission()
                return true
            }
            restore.key -> {
                checkRestorePermission()
                return true
            }
            "show_licenses" -> {
                LicensesDialogFragment().showSafely(fragmentManager)
                return true
            }
            pickAlarmAppPreference.key -> {
                showAlarmAppPicker()
                return true
            }
            else ->
                return false
        }

    }

    // Lists the apps that can set alarms: this app first, the others ordered by label.
    private fun showAlarmAppPicker() {
        // Sort key is 0 for this app's package and 1 for every other, so this app always comes
        // first.
        val ownAppFirst = compareBy<Pair<ActivityInfo, MaterialSimpleListItem>> { if (it.first.packageName == activity.packageName) 0 else 1 }
        // Ties are ordered by label, e.g. this app first, then "Alarm" before "Clock".
        val tiebreakComparator = ownAppFirst.thenBy { it.second.content.toString() }
        // Each activity that handles ACTION_SET_ALARM yields one entry, so a package matched twice
        // is listed twice.
        val resolved = activity.packageManager.queryIntentActivities(Intent(AlarmClock.ACTION_SET_ALARM), PackageManager.MATCH_DEFAULT_ONLY)
                .asSequence()
                .map {
                    // Looks up the launcher activity of the matched package; packages without one
                    // resolve to null and are dropped.
                    val information = Intent(Intent.ACTION_MAIN)
                            .setPackage(it.activityInfo.packageName)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                            .let {
                                activity.packageManager.resolveActivity(it, 0)
                            }
                    // The stored ActivityInfo is the launcher activity, not the SET_ALARM handler.
                    information?.activityInfo
                }
                .filterNotNull()
                .map { activityInfo ->
                    activityInfo to MaterialSimpleListItem.Builder(activity)
                            .content(activityInfo.loadLabel(activity.packageManager))
                            .icon(activityInfo.loadIcon(activity.packageManager))
                            .build()
                }
                .sortedWith(tiebreakComparator)
                .toList()
        // The clicked index maps into resolved because the loop below adds items in the same
        // order.
        val adapter = MaterialSimpleListAdapter(MaterialSimpleListAdapter.Callback { dialog, index, _ ->
            saveAlarmApp(resolved[index].first)
            dialog.dismiss()
        })
        for (entry in resolved) {
            adapter.add(entry.second)
        }
        MaterialDialog.Builder(activity).title(R.string.prefs_misc_pick_alarm_app)
                .adapter(adapter, null)
                .show()
    }

    /**
     * The summary is updated at once, before updateSummary would run again.
     */
    private fun saveAlarmApp(selection: ActivityInfo) {
        pickAlarmAppPreference.summary = selection.loadLabel(activity.packageManager)
        // Another app stores its package, class and the use flag; choosing this app clears them
        // instead. The analytics value is the package name or "Nightclock".
        val appName = if (selection.packageName != activity.packageName) {
            prefs.edit()
                     .systemAlarmPackageName().set(selection.packageName)
                     .systemAlarmClassName().set(selection.name)
                     .useSystemAlarm().set(true)
                     .apply()
            selection.packageName
        } else {
            prefs.clearSystemAlarm()
            "Nightclock"
        }
        NightclockApplication.getTracker(activity).apply {
            track(AnalyticsEvent("Preferences", "selected alarm app").putAttribute("app", appName))
        }
    }

    private fun checkBackupPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            performBackup()
        } else {
            // Request code 1 routes the result back to performBackup.
            PermissionsCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }

    private fun checkRestorePermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            performRestore()
        } else {
            // Request code 2 routes the result back to performRestore.
            PermissionsCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2)
        }
    }

    /**
     * An empty result array, as when a request is interrupted, does nothing; only the first result
     * is read, since each request asks for one permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty()) when (requestCode) {
            1 ->
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    performBackup()
            2 ->
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    performRestore()
        }
    }

    /**
     * Adapts exportBackup to a function type for runWithProgress; it runs on an io thread.
     */
    private object BackupAction : Function1<AlarmStore, Unit> {
        override fun invoke (it: AlarmStore) {
            it.exportBackup()
        }
    }

    /**
     * A false result from restoreFromBackup leads to the backup-missing toast.
     */
    private object RestoreCheck : Function1<AlarmStore, Boolean> {
        override fun invoke (it: AlarmStore): Boolean {
            return it.restoreFromBackup()
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Alarms are rescheduled whenever the use flag's key changes in the default preferences,
        // whether it is set or cleared.
        if (prefs.useSystemAlarm.key == key) {
            val application = activity.application as NightclockApplication
            application.alarmRegistrar.reschedule()
        }
    }

    private fun updateSummary() {
        val appPkg = prefs.systemAlarmPackageName.get()
        val appClass = prefs.systemAlarmClassName.get()
        // A stored app counts only if the flag is set and both names are present.
        val summary = if (prefs.useSystemAlarm.get() && appPkg != null && appClass != null) {
            val intent = Intent().setClassName(appPkg, appClass)
            val information = activity.packageManager.resolveActivity(intent, 0)
            if (information != null) {
                information.loadLabel(activity.packageManager)
            } else {
                // If the stored activity no longer resolves, e.g. after uninstalling, the choice
                // is cleared and this app's label is shown.
                prefs.clearSystemAlarm()
                null
            }
        } else {
            null
        }
        pickAlarmAppPreference.summary = summary ?: getString(R.string.app_label)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onActivityCreated.
        settings.unregisterOnSharedPreferenceChangeListener(this)
    }

    private fun performBackup() {
        // The first callback runs on success and the second on any error thrown by the backup.
        runWithProgress(backup, BackupAction)
                            .subscribe(
                { ToastHelper.showToast(activity, R.string.prefs_misc_backup_successful) },
                { ToastHelper.showToast(activity, R.string.prefs_misc_backup_failure) })
    }

    private fun performRestore() {
        // A true result means the restore ran; false means no backup was found.
        runWithProgress(restore, RestoreCheck)
                            .subscribe(
                { success -> ToastHelper.showToast(activity, if (success)
                    R.string.prefs_misc_restore_successful else
                    R.string.prefs_misc_backup_missing)},
                { ToastHelper.showToast(activity, R.string.prefs_misc_restore_failure) })
    }

    // Shows the progress while the action runs, for at least 750 ms.
    private fun <T> runWithProgress(preference: ProgressPreference, action: (AlarmStore)->T): Observable<T> {
        // Shown before the work starts and hidden by doAfterTerminate after completion or error.
        preference.setProgressVisible(true)
        // The store is read here, on the calling thread, and only the lambda runs on io.
        val store = alarmStore
        val minDuration = Observable.timer(750, TimeUnit.MILLISECONDS)
        // Async.start begins the action at once. zip emits only when both the action and the timer
        // have emitted: an action done in 200 ms emits at 750 ms, one taking 2 s emits at 2 s. An
        // error from the action ends the stream without waiting for the timer.
        return Observable
                        .zip(Async.start({ action(store) }, Schedulers.io()),
                          minDuration) { result, _ -> result }
                .bindFragment(this)
                .doAfterTerminate { preference.setProgressVisible(false) }
    }
}
