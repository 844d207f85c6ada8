/*
 * Holds one typed wrapper object per stored app setting, all bound to the app's default
 * SharedPreferences, and hands them out through a lazily created process-wide instance. The
 * private constructor binds each wrapper to its storage key and the default it falls back on. The
 * getters return those same wrapper objects on every call, so callers read through them. Writes go
 * through edit(), which builds an AppPreferencesEditor on the same SharedPreferences. Keys written
 * by that editor, such as "next_snooze" or "rateMe_starts", are the same strings read here, so the
 * two classes must stay in step.
 */
package com.nordetra.nightclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import prefs.BooleanPref;
import prefs.EnumPref;
import prefs.IntPref;
import prefs.LongPref;
import prefs.StringPref;

import com.nordetra.nightclock.pref.StatusbarPreference;

public final class AppPreferences {

    /**
     * An unset alarm id reads as -1, while an unset next snooze value reads as 0, so code checking
     * these must compare against those defaults.
     */
    private final LongPref snoozedAlarmId;
    private final LongPref nextSnooze;
    private final IntPref nextAlarmType;

    private final BooleanPref mainSwitch;

    private final LongPref skipUiAlarmId;

    private final BooleanPref bigButtons;
    private final BooleanPref vibrate;
    private final IntPref runtimeMain;
    private final BooleanPref vibrateAfterRuntime;
    private final IntPref snooze;
    private final BooleanPref ringSilent;
    private final IntPref volumeMain;
    private final StringPref ringtone;
    private final BooleanPref increasingVolume;
    private final IntPref increasingPeriodMain;
    private final BooleanPref alarmUpcomingNotification;
    private final BooleanPref useSystemAlarm;
    private final StringPref systemAlarmPackageName;
    private final StringPref systemAlarmClassName;
    private final BooleanPref autoStartPower;
    private final BooleanPref autoStartWireless;
    private final BooleanPref autoStartUsb;
    private final BooleanPref autoStartDock;
    private final BooleanPref autoClose;

    private final IntPref screenTimeout;
    private final IntPref displayTimeout;
    private final BooleanPref keepScreenOn;
    private final BooleanPref disableLockScreen;
    private final BooleanPref screensaverEnabled;
    private final IntPref screensaverTimeout;
    private final IntPref screensaverSpeed;
    private final BooleanPref screensaverShowAlarm;
    private final IntPref alpha;
    private final IntPref textColor;
    private final IntPref fontSize;
    private final IntPref brightness;
    private final IntPref alphaDay;
    private final IntPref brightnessDay;
    private final BooleanPref nightModeActive;
    private final BooleanPref showInfoBar;
    private final EnumPref<StatusbarPreference.StatusbarMode> statusbarMode;

    private final IntPref rateMeStarts;
    private final BooleanPref rateMeShown;

    private final StringPref prefsVersionKey;

    private final BooleanPref nightclockRunning;

    /**
     * Kept so that edit() can give each editor the exact store the wrappers read from.
     */
    private final SharedPreferences preferences;

    /**
     * volatile is required by the double-checked locking in getInstance: without it another thread
     * could see a non-null reference before the constructor's field writes are visible to it.
     */
    private static volatile AppPreferences instance;

    /**
     * Every key string here is the persisted name, and renaming one makes the wrapper return its
     * default instead of the value already saved under the old name. Field names and keys differ
     * in places (nextSnooze uses "next_snooze"), so match on the string, not the field.
     */
    private AppPreferences(final SharedPreferences preferences) {
        this.preferences = preferences;

        snoozedAlarmId = new LongPref(preferences, "snoozedAlarmId", -1L);
        nextSnooze = new LongPref(preferences, "next_snooze", 0L);
        nextAlarmType = new IntPref(preferences, "nextAlarmType", 0);
        mainSwitch = new BooleanPref(preferences, "mainSwitch", true);

        skipUiAlarmId = new LongPref(preferences, "skipUiAlarmId", -1L);

        bigButtons = new BooleanPref(preferences, "bigButtons", true);
        vibrate = new BooleanPref(preferences, "vibrate", false);
        runtimeMain = new IntPref(preferences, "runtimeMain", 5);
        vibrateAfterRuntime = new BooleanPref(preferences, "vibrateAfterRuntime", true);
        snooze = new IntPref(preferences, "snooze", 5);
        ringSilent = new BooleanPref(preferences, "ringSilent", true);
        volumeMain = new IntPref(preferences, "volumeMain", 70);
        // Text settings default to null, so a reader gets null when nothing was ever saved for the
        // key.
        ringtone = new StringPref(preferences, "ringtone", null);
        increasingVolume = new BooleanPref(preferences, "increasingVolume", false);
        increasingPeriodMain = new IntPref(preferences, "increasingPeriodMain", 30);
        // The key is spelled "alarm_upcoming_nofication" and must stay exactly so to keep reading
        // values already stored under it.
        alarmUpcomingNotification = new BooleanPref(preferences, "alarm_upcoming_nofication", true);
        useSystemAlarm = new BooleanPref(preferences, "useSystemAlarm", false);
        // Both names default to null and are also writable through the editor's
        // systemAlarmPackageName and systemAlarmClassName fields under these same keys.
        systemAlarmPackageName = new StringPref(preferences, "system_alarm_packagename", null);
        systemAlarmClassName = new StringPref(preferences, "system_alarm_class_name", null);
        autoStartPower = new BooleanPref(preferences, "autoStart_power", true);
        autoStartWireless = new BooleanPref(preferences, "autoStart_wireless", true);
        autoStartUsb = new BooleanPref(preferences, "autoStart_usb", false);
        autoStartDock = new BooleanPref(preferences, "autoStart_dock", false);
        autoClose = new BooleanPref(preferences, "autoClose", true);

        // screenTimeout and screensaver_timeout default to 0 whereas displayTimeout defaults to 5;
        // all three can be rewritten through the editor.
        screenTimeout = new IntPref(preferences, "screenTimeout", 0);
        displayTimeout = new IntPref(preferences, "displayTimeout", 5);
        keepScreenOn = new BooleanPref(preferences, "keepScreenOn", true);
        disableLockScreen = new BooleanPref(preferences, "disableLockScreen", true);
        screensaverEnabled = new BooleanPref(preferences, "screensaver_enabled", false);
        screensaverTimeout = new IntPref(preferences, "screensaver_timeout", 0);
        screensaverSpeed = new IntPref(preferences, "screensaver_speed", 100);
        screensaverShowAlarm = new BooleanPref(preferences, "screensaver_show_alarm", false);

        // The plain alpha and brightness keys (180 and 10) have separate Day counterparts (255 and
        // 50) stored under their own keys.
        alpha = new IntPref(preferences, "alpha", 180);
        // The colour is stored as a packed ARGB int; Color.WHITE is 0xFFFFFFFF, which as a signed
        // int is -1.
        textColor = new IntPref(preferences, "textColor", Color.WHITE);
        fontSize = new IntPref(preferences, "fontSize", 100);
        brightness = new IntPref(preferences, "brightness", 10);
        alphaDay = new IntPref(preferences, "alphaDay", 255);
        brightnessDay = new IntPref(preferences, "brightnessDay", 50);
        nightModeActive = new BooleanPref(preferences, "nightModeActive", true);
        showInfoBar = new BooleanPref(preferences, "show_info_bar", true);
        statusbarMode = new EnumPref<StatusbarPreference.StatusbarMode>(preferences, "statusbar_mode", StatusbarPreference.StatusbarMode.SHOW, StatusbarPreference.StatusbarMode.class);

        rateMeStarts = new IntPref(preferences, "rateMe_starts", 0);
        rateMeShown = new BooleanPref(preferences, "rateMe_shown", false);

        prefsVersionKey = new StringPref(preferences, "PREFS_VERSION_KEY", null);
        nightclockRunning = new BooleanPref(preferences, "nightclockRunning", false);
    }

    /**
     * Each getter returns the single wrapper created in the constructor, never a new one, so all
     * callers share it.
     */
    final public LongPref getSnoozedAlarmId() {
        return snoozedAlarmId;
    }

    final public LongPref getNextSnooze() {
        return nextSnooze;
    }

    final public IntPref getNextAlarmType() {
        return nextAlarmType;
    }

    final public BooleanPref getMainSwitch() {
        return mainSwitch;
    }

    final public BooleanPref getBigButtons() {
        return bigButtons;
    }

    final public BooleanPref getVibrate() {
        return vibrate;
    }

    final public IntPref getRuntimeMain() {
        return runtimeMain;
    }

    final public BooleanPref getVibrateAfterRuntime() {
        return vibrateAfterRuntime;
    }

    final public IntPref getSnooze() {
        return snooze;
    }

    final public BooleanPref getRingSilent() {
        return ringSilent;
    }

    final public IntPref getVolumeMain() {
        return volumeMain;
    }

    final public StringPref getRingtone() {
        return ringtone;
    }

    final public BooleanPref getIncreasingVolume() {
        return increasingVolume;
    }

    final public IntPref getIncreasingPeriodMain() {
        return increasingPeriodMain;
    }

    final public BooleanPref getAlarmUpcomingNotification() {
        return alarmUpcomingNotification;
    }

    final public BooleanPref getUseSystemAlarm() {
        return useSystemAlarm;
    }

    final public StringPref getSystemAlarmPackageName() {
        return systemAlarmPackageName;
    }

    final public StringPref getSystemAlarmClassName() {
        return systemAlarmClassName;
    }

    final public BooleanPref getAutoStartPower() {
        return autoStartPower;
    }

    final public BooleanPref getAutoStartWireless() {
        return autoStartWireless;
    }

    final public BooleanPref getAutoStartUsb() {
        return autoStartUsb;
    }

    final public BooleanPref getAutoStartDock() {
        return autoStartDock;
    }

    final public BooleanPref getAutoClose() {
        return autoClose;
    }

    final public IntPref getScreenTimeout() {
        return screenTimeout;
    }

    final public IntPref getDisplayTimeout() {
        return displayTimeout;
    }

    final public BooleanPref getKeepScreenOn() {
        return keepScreenOn;
    }

    final public BooleanPref getDisableLockScreen() {
        return disableLockScreen;
    }

    final public BooleanPref getScreensaverEnabled() {
        return screensaverEnabled;
    }

    final public IntPref getScreensaverTimeout() {
        return screensaverTimeout;
    }

    final public IntPref getScreensaverSpeed() {
        return screensaverSpeed;
    }

    final public BooleanPref getScreensaverShowAlarm() {
        return screensaverShowAlarm;
    }

    final public IntPref getAlpha() {
        return alpha;
    }

    final public IntPref getTextColor() {
        return textColor;
    }

    final public IntPref getFontSize() {
        return fontSize;
    }

    final public IntPref getBrightness() {
        return brightness;
    }

    final public IntPref getAlphaDay() {
        return alphaDay;
    }

    final public IntPref getBrightnessDay() {
        return brightnessDay;
    }

    final public BooleanPref getNightModeActive() {
        return nightModeActive;
    }

    final public BooleanPref getShowInfoBar() {
        return showInfoBar;
    }

    final public EnumPref<StatusbarPreference.StatusbarMode> getStatusbarMode() {
        return statusbarMode;
    }

    final public IntPref getRateMeStarts() {
        return rateMeStarts;
    }

    final public BooleanPref getRateMeShown() {
        return rateMeShown;
    }

    final public StringPref getPrefsVersionKey() {
        return prefsVersionKey;
    }

    /**
     * The unsynchronized check avoids taking the lock once the instance exists, and the second
     * check inside the lock stops two threads that both saw null from building two instances. Only
     * the first call's context is used; later calls return the cached instance and ignore their
     * context.
     */
    public static AppPreferences getInstance(final Context context) {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences(PreferenceManager.getDefaultSharedPreferences(context));
                }
            }
        }
        return instance;
    }

    /**
     * Returns a fresh editor on each call, all sharing the same underlying SharedPreferences.
     */
    public final AppPreferencesEditor edit() {
        return new AppPreferencesEditor(preferences);
    }
}
