/*
 * Loads the auto-start preferences once the activity exists, then registers with that activity,
 * which must implement PrefFragmentHost.
 */
package com.nordetra.nightclock.pref;

import android.os.Bundle;

import analytics.AnalyticsPreferenceFragment;

import com.nordetra.nightclock.free.R;

public class AutoStartFragment extends AnalyticsPreferenceFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_auto_start);

        ((PrefFragmentHost) getActivity()).registerFragment(this);

    }

}
