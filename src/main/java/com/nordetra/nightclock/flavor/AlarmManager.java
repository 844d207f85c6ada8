/*
 * Alarm manager screen that adds an ad banner to the content view after the inherited layout is
 * built. It forwards pause, resume and destroy to the banner so the banner follows the activity's
 * lifecycle.
 */
package com.nordetra.nightclock.flavor;

import android.os.Bundle;
import android.view.ViewGroup;

import ads.AdRequester;

import com.google.android.gms.ads.AdView;
import com.nordetra.nightclock.alarmmanager.AlarmManagerActivity;
import com.nordetra.nightclock.free.R;

public class AlarmManager extends AlarmManagerActivity {

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // add the ad banner to the content view
        final ViewGroup rootView = findViewById(R.id.content);

        // Inflated with attachToRoot false so it gets layout params from the root, then added
        // explicitly with them.
        adView = (AdView) getLayoutInflater().inflate(R.layout.ad, rootView, false);
        rootView.addView(adView, adView.getLayoutParams());

        AdRequester.loadAd(adView);

    }

    @Override
    protected void onPause() {
        super.onPause();

        adView.pause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        adView.resume();

    }

    @Override
    protected void onDestroy() {

        // Torn down before the superclass destroy runs.
        adView.destroy();

        super.onDestroy();
    }

}
