/*
 * Wraps each preference under the screen, groups included, with listeners that send a Google
 * Analytics click or change event to the application's tracker and then hand off to whichever
 * listener was set before. Each event uses the host activity's class name as category and the
 * preference key as label. onStart walks the preference tree once, recursing into nested groups.
 */
package analytics

import android.content.Context
import android.preference.Preference
import android.preference.PreferenceGroup
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.nordetra.nightclock.NightclockApplication
import com.trello.rxlifecycle.components.RxPreferenceFragment

open class AnalyticsPreferenceFragment : RxPreferenceFragment() {
    /**
     * Set after the first walk so that later onStart calls don't wrap the wrappers, which would
     * send every event twice.
     */
    private var initialized: Boolean = false

    private val activityName: String
        get() = activity.javaClass.simpleName

    override fun onStart() {
        super.onStart()
        if (!initialized) {
            initPreferences(preferenceScreen)
            initialized = true
        }
    }

    private fun initPreferences(group: PreferenceGroup) {
        attachListeners(group)
        // The range is empty when the group has no children, so nothing is wrapped below it.
        for (i in 0..group.preferenceCount - 1) {
            val preference = group.getPreference(i)
            if (preference is PreferenceGroup) {
                initPreferences(preference)
            } else {
                attachListeners(preference)
            }
        }
    }

    private fun attachListeners(preference: Preference) {
        preference.onPreferenceClickListener = ClickListener(preference)
        preference.onPreferenceChangeListener = ChangeListener(preference)
    }

    private inner class ChangeListener(preference: Preference) : Preference.OnPreferenceChangeListener {
        /**
         * Read while the wrapper is built, before attachListeners assigns it, so the earlier
         * listener is still run afterwards.
         */
        private val delegate = preference.onPreferenceChangeListener
        override fun onPreferenceChange(preference: Preference, o: Any?): Boolean {
            // Only numbers and booleans produce a hit; strings and null skip tracking but are
            // still passed to the delegate.
            o.toLongOrNull()?.let {
                val event = HitBuilders.EventBuilder(activityName, "change").setLabel(preference.key).setValue(it).build()
                getTracker(preference.context).send(event)
            }
            // With no earlier listener the new value is accepted.
            return delegate?.onPreferenceChange(preference, o) ?: true
        }
    }

    private inner class ClickListener(preference: Preference) : Preference.OnPreferenceClickListener {
        private val delegate = preference.onPreferenceClickListener
        override fun onPreferenceClick(preference: Preference): Boolean {
            getTracker(preference.context).send(HitBuilders.EventBuilder(activityName, "click").setLabel(preference.key).build())
            // With no earlier listener the click is reported as unhandled.
            return delegate?.onPreferenceClick(preference) ?: false
        }
    }

    companion object Helper {
        /**
         * Casts the application context, so this throws ClassCastException if the application is
         * not a NightclockApplication.
         */
        fun getTracker(context: Context): Tracker =
            (context.applicationContext as NightclockApplication).gaTracker

        /**
         * For example an Integer 30 gives 30L, true gives 1L, and the String "30" gives null
         * because strings are not parsed.
         */
        fun Any?.toLongOrNull(): Long? = when {
            this is Number -> toLong()
            this is Boolean -> (if (this) 1L else 0L)
            else -> null
        }
    }
}
