/*
 * Shows or hides an activity's status bar and navigation bar by setting system UI visibility flags
 * on its decor view. Each Boolean property is backed by a SystemUiFlagDelegate that reads and
 * writes one group of flag bits. The public methods set these properties in combinations chosen
 * from the stored statusbar mode. A visibility listener calls onVisibilityChange when the system
 * brings the bars back.
 */
package com.nordetra.nightclock.ui

import android.app.Activity
import android.view.View
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.pref.StatusbarPreference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class FullscreenController(activity: Activity) {

    private val decorView = activity.window.decorView
    /**
     * Called from the system visibility listener; when it is null, nobody is told.
     */
    var onVisibilityChange: (() -> Unit)? = null
    private val preference = AppPreferences.getInstance(activity).statusbarMode

    init {
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            // Neither low profile nor hidden navigation is active any more
            if ((visibility and (View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0) {
                onVisibilityChange?.invoke()
            }
        }
    }

    /**
     * The getter is true if either bit is set, and setting false clears both bits, so immersive
     * mode ends together with hidden navigation.
     */
    private val hideNavigationFlag = SystemUiFlagDelegate(decorView, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE)
    var hideNavigation by hideNavigationFlag
    private val hideStatusbarFlag = SystemUiFlagDelegate(decorView, View.SYSTEM_UI_FLAG_FULLSCREEN)
    var hideStatusbar by hideStatusbarFlag
    private val lowProfileFlag = SystemUiFlagDelegate(decorView, View.SYSTEM_UI_FLAG_LOW_PROFILE)
    var lowProfile by lowProfileFlag

    fun hideAll() {
        hideNavigation = true
        hideStatusbar = true
        lowProfile = false
    }

    fun applyPreference() {
        // A stored mode is required, because a null value throws here. TOGGLE leaves the current
        // flags as they are.
        when (preference.get()!!) {
            StatusbarPreference.StatusbarMode.SHOW -> {
                hideStatusbar = false
                hideNavigation = false
                lowProfile = false
            }
            StatusbarPreference.StatusbarMode.HIDE -> {
                hideStatusbar = true
                hideNavigation = false
                lowProfile = false
            }
            StatusbarPreference.StatusbarMode.TOGGLE -> {

            }
        }
    }

    /**
     * Does nothing outside TOGGLE mode. From a hidden or dimmed state it shows everything;
     * otherwise it hides both bars and leaves low profile unchanged.
     */
    fun toggle() {
        if (preference.get() == StatusbarPreference.StatusbarMode.TOGGLE) {
            if (hideStatusbar || lowProfile) {
                hideStatusbar = false
                hideNavigation = false
                lowProfile = false
            } else {
                hideStatusbar = true
                hideNavigation = true
            }
        }
    }

    /**
     * Maps one Boolean property onto a group of bits in the view's systemUiVisibility, reading the
     * live value each time instead of caching it.
     */
    class SystemUiFlagDelegate(private val view: View, private val flag: Int) : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return (view.systemUiVisibility and flag) != 0
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            // Read-modify-write keeps bits set through the other delegates; for example, with
            // FULLSCREEN already set, setting low profile to true gives FULLSCREEN or LOW_PROFILE.
            if (value) {
                applyFlags(view.systemUiVisibility or flag)
            } else {
                applyFlags(view.systemUiVisibility and flag.inv())
            }
        }

        private fun applyFlags(flags: Int) {
            // Both layout flags are added on every write, so the content keeps a stable layout
            // that extends under the navigation bar whether or not the bars are shown.
            view.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
    }
}
