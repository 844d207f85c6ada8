package com.nordetra.nightclock.pref

import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import com.nordetra.nightclock.free.R

/**
 * Settings screen with one header per settings fragment. Each fragment registers itself once its
 * view exists, and the host may then add to that view.
 */
open class PrefFragmentHost : PreferenceActivity() {

    override fun onBuildHeaders(target: MutableList<Header>) {
        loadHeadersFromResource(R.xml.preference_headers, target)
    }

    override fun isValidFragment(fragmentName: String): Boolean = fragmentName in arrayOf(
            ClockStyleFragment::class.java.name,
            TimeoutFragment::class.java.name,
            AutoStartFragment::class.java.name,
            MiscellaneousFragment::class.java.name)

    fun registerFragment(fragment: PreferenceFragment) {
        addAdView(fragment)
    }

    open fun addAdView(fragment: PreferenceFragment) {
    }
}
