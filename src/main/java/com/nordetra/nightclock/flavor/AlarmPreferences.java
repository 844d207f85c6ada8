/*
 * Preferences screen that appends an ad banner to a fragment's view when that fragment is
 * attached. It forwards the activity lifecycle to the banner.
 */
package com.nordetra.nightclock.flavor;

import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ads.AdRequester;

import com.google.android.gms.ads.AdView;
import com.nordetra.nightclock.free.R;

public class AlarmPreferences extends com.nordetra.nightclock.pref.AlarmPreferences {

    private AdView adView;

    @Override
    protected void attachFragment(PreferenceFragment fragment) {

        final ViewGroup contentFrame = (ViewGroup) fragment.getView();

        adView = (AdView) LayoutInflater.from(this).inflate(R.layout.ad, contentFrame, false);

        // Index getChildCount() places the banner after every existing child.
        contentFrame.addView(adView, contentFrame.getChildCount());

        AdRequester.loadAd(adView);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // adView stays null until attachFragment runs, so each lifecycle callback checks it first.
        if (adView != null) adView.pause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) adView.resume();

    }

    @Override
    protected void onDestroy() {

        if (adView != null) adView.destroy();

        super.onDestroy();
    }

}
