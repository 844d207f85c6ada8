/*
 * Dialog fragment that lets the user tune screen brightness and text alpha separately for night
 * and day, shown as two tabs. Slider moves are pushed live to the hosting ClockActivity. Values
 * are written to the matching preference pair only when a tab is left or the dialog is dismissed.
 * The brightness slider uses a square-root scale, which gives finer steps at low brightness. A
 * handler dismisses the dialog after 15 seconds without interaction, and each adjustment or tab
 * change restarts that timer.
 */
package com.nordetra.nightclock

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatDialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import prefs.BooleanPref
import prefs.IntPref
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.locale.LocaleHintHelper
import com.nordetra.nightclock.ui.ClockActivity
import view.ext.setSeekBarListener

/**
 * Provides controls for brightness and alpha settings.
 */
class BrightnessDialog : AppCompatDialogFragment() {
    private lateinit var tabs: TabLayout
    private lateinit var slider : SeekBar
    private lateinit var sliderText : SeekBar

    private lateinit var modePref: BooleanPref
    /**
     * Index 0 holds the night values and index 1 the day values, matching the tab positions.
     */
    private lateinit var brightnessPrefs: Array<IntPref>
    private lateinit var textPref: Array<IntPref>

    /**
     * Any message posted here dismisses the dialog. The callback returns true to mark the message
     * handled.
     */
    private val handler = Handler(Handler.Callback { dismiss();true })

    /**
     * Maps brightness 0..1 to slider progress 0..100 through a square root, so 0.25 becomes 50.
     */
    private fun toSliderProgress(brightness: Float): Int = Math.round(Math.sqrt(brightness.toDouble()) * 100).toInt()
    /**
     * Inverse of toSliderProgress: progress 50 gives 0.5 squared, which is 0.25.
     */
    private fun fromSliderProgress(progress: Int): Float = (progress / 100f).let { f -> f * f }

    private fun applyBrightness() {
        // Applies the values live without saving them. The text slider's raw progress is passed as
        // the alpha value.
        val brightness = fromSliderProgress(slider.progress)
        (activity as? ClockActivity)?.apply { setScreenBrightness(brightness, sliderText.progress) }
        resetDismissTimer()
    }

    private fun loadTabPrefs(i: Int) {
        // Stored brightness is a percentage. For example, 25 becomes 0.25, which puts the slider
        // at 50.
        val brightness = (brightnessPrefs[i].get() / 100f)
        slider.progress = toSliderProgress(brightness)
        sliderText.progress = textPref[i].get()
    }

    private fun saveTabPrefs(i: Int) {
        val brightness = fromSliderProgress(slider.progress)
        // Rounds back to a whole percentage, so slider progress 50 stores 25.
        brightnessPrefs[i].set(Math.round(brightness * 100))
        textPref[i].set(sliderText.progress)
    }


    private fun resetDismissTimer() {
        // Clearing pending messages first keeps at most one dismiss scheduled.
        handler.removeCallbacksAndMessages(null)
        handler.sendEmptyMessageDelayed(0, 15000)
    }

    override fun onDismiss(di: DialogInterface?) {
        super.onDismiss(di)
        // Saves the tab that is showing, because tab switches only save the tab being left.
        saveTabPrefs(tabs.selectedTabPosition)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.dialog_brightness, container, false)
        // A restored tab index takes priority, with tab 0 meaning night. Otherwise the current
        // night-mode preference picks the initial tab.
        val selectNight = savedInstanceState?.getInt("tab")?.let { it == 0 }
                ?: (AppPreferences.getInstance(activity).nightModeActive.get())

        tabs = v.findViewById(R.id.tabs)
        tabs.addTab(tabs.newTab().setIcon(R.drawable.ic_nightmode_white_24dp), selectNight)
        tabs.addTab(tabs.newTab().setIcon(R.drawable.ic_daymode_white_24dp), !selectNight)
        // The listener is attached after the tabs are added, so the initial selection neither
        // loads nor saves anything.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Selecting a tab also switches the active night/day mode preference.
                modePref.set(tab.position == 0)
                loadTabPrefs(tab.position)
                resetDismissTimer()
            }

            // TabLayout reports the unselect before the select. The outgoing tab's slider values
            // are therefore saved before the new tab's values are loaded.
            override fun onTabUnselected(tab: TabLayout.Tab) = saveTabPrefs(tab.position)

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        // Ignores programmatic changes, such as those made by loadTabPrefs, so loading values
        // neither applies them nor restarts the timer.
        val progressListener: (SeekBar?, Int, Boolean) -> Unit = { _, _, fromUser ->
            if (fromUser) {
                applyBrightness()
            }
        }
        slider = v.findViewById(R.id.sliderBrightness)
        slider.setSeekBarListener { setProgressListener(progressListener) }

        sliderText = v.findViewById(R.id.sliderText)
        sliderText.setSeekBarListener { setProgressListener(progressListener) }


        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog.window.setGravity(Gravity.TOP)
        dialog.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val prefs = AppPreferences.getInstance(activity)
        modePref = prefs.nightModeActive
        brightnessPrefs = arrayOf(prefs.brightness, prefs.brightnessDay)
        textPref = arrayOf(prefs.alpha, prefs.alphaDay)

        // On restore, the SeekBars keep their own saved progress, so preferences are loaded only
        // on first creation.
        if (savedInstanceState == null) {
            loadTabPrefs(tabs.selectedTabPosition)
        }
        // The auto-dismiss timer starts only when no locale hint was shown.
        if (!LocaleHintHelper.showHintIfNeeded(activity)) {
            resetDismissTimer()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreateView to reselect the same tab.
        outState.putInt("tab", tabs.selectedTabPosition)
    }

    override fun onDestroyView() {
        // Cancels any pending dismiss so it cannot fire after the view is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    companion object
}
