/*
 * Broadcast receiver that, for any incoming intent, fetches the application's alarm registrar and
 * dismisses the current alarm, ignoring the intent's contents.
 */
package com.nordetra.nightclock.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordetra.nightclock.NightclockApplication;

public class CancelSnoozeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // cancel the snooze alarm
        final AlarmService alarmRegistrar = ((NightclockApplication) context.getApplicationContext()).getAlarmRegistrar();
        alarmRegistrar.dismiss();

    }

}
