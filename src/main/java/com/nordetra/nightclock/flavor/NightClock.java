/*
 * Clock activity that runs FontInitializer on itself right after its base context is attached,
 * before onCreate.
 */
package com.nordetra.nightclock.flavor;

import android.content.Context;

import startup.FontInitializer;

import com.nordetra.nightclock.ui.ClockActivity;

public class NightClock extends ClockActivity {

    @Override
    protected void attachBaseContext(Context baseContext) {

        super.attachBaseContext(baseContext);

        FontInitializer.initialize(this);

    }

}
