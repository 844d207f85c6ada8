/*
 * Offers write access to a subset of the settings that AppPreferences reads, each method returning
 * a new typed edit field tied to this editor and one storage key. The field is parameterised with
 * AppPreferencesEditor, so it keeps this editor's type. The key strings repeat those in
 * AppPreferences, for example "system_alarm_packagename" and "rateMe_shown", and a value written
 * under a differently spelled key would not be seen by the matching read wrapper. The constructor
 * is package-private, so code outside this package obtains an editor through
 * AppPreferences.edit().
 */
package com.nordetra.nightclock;

import android.content.SharedPreferences;

import prefs.BooleanEditField;
import prefs.IntEditField;
import prefs.LongEditField;
import prefs.PrefsEditor;
import prefs.StringEditField;

public final class AppPreferencesEditor extends PrefsEditor {

    AppPreferencesEditor(final SharedPreferences preferences) {
        super(preferences);
    }

    public LongEditField<AppPreferencesEditor> snoozedAlarmId() {
        return new LongEditField<AppPreferencesEditor>(this, "snoozedAlarmId");
    }

    public LongEditField<AppPreferencesEditor> nextSnooze() {
        return new LongEditField<AppPreferencesEditor>(this, "next_snooze");
    }

    public BooleanEditField<AppPreferencesEditor> useSystemAlarm() {
        return new BooleanEditField<AppPreferencesEditor>(this, "useSystemAlarm");
    }

    public StringEditField<AppPreferencesEditor> systemAlarmPackageName() {
        return new StringEditField<AppPreferencesEditor>(this, "system_alarm_packagename");
    }

    public StringEditField<AppPreferencesEditor> systemAlarmClassName() {
        return new StringEditField<AppPreferencesEditor>(this, "system_alarm_class_name");
    }

    public IntEditField<AppPreferencesEditor> screenTimeout() {
        return new IntEditField<AppPreferencesEditor>(this, "screenTimeout");
    }

    public IntEditField<AppPreferencesEditor> displayTimeout() {
        return new IntEditField<AppPreferencesEditor>(this, "displayTimeout");
    }

    public IntEditField<AppPreferencesEditor> screensaverTimeout() {
        return new IntEditField<AppPreferencesEditor>(this, "screensaver_timeout");
    }

    public IntEditField<AppPreferencesEditor> rateMeStarts() {
        return new IntEditField<AppPreferencesEditor>(this, "rateMe_starts");
    }

    public BooleanEditField<AppPreferencesEditor> rateMeShown() {
        return new BooleanEditField<AppPreferencesEditor>(this, "rateMe_shown");
    }
}
