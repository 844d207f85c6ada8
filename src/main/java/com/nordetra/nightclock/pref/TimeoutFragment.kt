/*
 * Shows the timeout preferences and warns with a snackbar when the system animator duration scale
 * is between 0 and 0.4 while the screensaver is enabled. The check runs in onStart and again
 * whenever the screensaver preference emits. The snackbar's action logs an analytics event and
 * opens a dialog that can take the user to developer settings. The snackbar is dismissed in onStop
 * and whenever the condition stops holding.
 */
package com.nordetra.nightclock.pref

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.Snackbar
import analytics.AnalyticsEvent
import analytics.AnalyticsPreferenceFragment
import prefs.asObservable
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.NightclockApplication
import com.nordetra.nightclock.bindFragment
import com.nordetra.nightclock.free.R

class TimeoutFragment : AnalyticsPreferenceFragment() {
    /**
     * Lazy, so the preferences are read on first use, after the fragment is attached to an
     * activity.
     */
    private val screensaverEnabled by lazy { AppPreferences.getInstance(activity).screensaverEnabled }
    private var snackbar: Snackbar? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        addPreferencesFromResource(R.xml.prefs_timeout)
        (activity as PrefFragmentHost).registerFragment(this)
    }

    override fun onStart() {
        super.onStart()
        // Re-checks whenever the screensaver setting changes; the direct call below covers the
        // state at start.
        screensaverEnabled.asObservable().bindFragment(this).subscribe { updateScaleSnackbar() }
        updateScaleSnackbar()
    }

    private fun updateScaleSnackbar() {
        // -1 is returned when the setting is absent, which lies outside 0..0.4, so no warning is
        // shown.
        val scaleValue =
                Settings.Global.getFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, -1.0f)
        // Example: a scale of 0 (animations off) or 0.4 gives true; the default scale of 1.0 gives
        // false.
        val scaledAnimation = 0.0f <= scaleValue && scaleValue <= 0.4f

        if (scaledAnimation and screensaverEnabled.get()) {
            // The snackbar is indefinite, so it stays until the condition clears or onStop
            // dismisses it.
            snackbar = Snackbar
                    .make(view!!, R.string.prefs_timeout_animator_scale_info_snackbar, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.prefs_timeout_animator_scale_info_action, { showScaleInfoDialog() })
                    .apply { show() }
        } else {
            snackbar?.dismiss()
        }
    }

    private fun showScaleInfoDialog() {
        NightclockApplication.getTracker(activity).track(AnalyticsEvent("Preferences",
                "Animator Scale Info shown"))

        MaterialDialog.Builder(activity)
                .content(R.string.prefs_timeout_animator_scale_info_message)
                .positiveText(R.string.prefs_timeout_animator_scale_info_settings)
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                        // Opens developer options, where the animator duration scale is set.
                        startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                    }
                })
                .show()
    }

    override fun onStop() {
        // Dismissed before super.onStop so the indefinite snackbar does not outlive the visible
        // fragment.
        snackbar?.dismiss()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
