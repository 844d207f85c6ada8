/*
 * Alarm alert screen using AlarmAlertActivity's behavior unchanged.
 */
package com.nordetra.nightclock.flavor;

import com.nordetra.nightclock.ui.AlarmAlertActivity;

public class AlarmActivity extends AlarmAlertActivity {

}
