/*
 * Application subclass that sets up crash reporting, builds the app-wide alarm service and exposes
 * analytics trackers. Fonts are initialised first, in attachBaseContext. onCreate then starts
 * Fabric with Crashlytics and Answers. It combines AlarmStore, AppPreferences and an
 * AlarmScheduler chosen by API level into AlarmSchedulerImpl. The Google Analytics tracker and its
 * EventTracker wrapper are created lazily on first access.
 */
package com.nordetra.nightclock

import analytics.EventTracker
import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.nordetra.nightclock.alarm.AlarmScheduler
import com.nordetra.nightclock.alarm.AlarmService
import com.nordetra.nightclock.alarm.AlarmSchedulerImpl
import com.nordetra.nightclock.alarm.KitKatAlarmScheduler
import com.nordetra.nightclock.alarm.LegacyAlarmScheduler
import com.nordetra.nightclock.alarm.LollipopAlarmScheduler
import com.nordetra.nightclock.content.AlarmStore
import com.nordetra.nightclock.free.R
import io.fabric.sdk.android.Fabric
import io.fabric.sdk.android.SilentLogger
import startup.FontInitializer

open class NightclockApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        Fabric.with(Fabric.Builder(this).kits(Crashlytics(), Answers()).logger(SilentLogger()).build())
        // Tags crash reports with the device's ANDROID_ID.
        Crashlytics.setUserIdentifier(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))

        val repository = AlarmStore.getInstance(this)
        val prefs = AppPreferences.getInstance(this)
        _alarmRegistrar = AlarmSchedulerImpl(this, repository, prefs, createAlarmScheduler())
    }

    private fun createAlarmScheduler(): AlarmScheduler {
        // SDK 21 and up gets the Lollipop scheduler, 19 to 20 the KitKat one, and anything older
        // the legacy one.
        return when {
            Build.VERSION.SDK_INT >= 21 -> LollipopAlarmScheduler(this)
            Build.VERSION.SDK_INT >= 19 -> KitKatAlarmScheduler(this)
            else -> LegacyAlarmScheduler(this)
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        FontInitializer.initialize(base)
    }

    /**
     * Assigned in onCreate. Reading alarmRegistrar before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _alarmRegistrar : AlarmService

    val alarmRegistrar : AlarmService
        get() = _alarmRegistrar

    val gaTracker : Tracker by lazy {
        GoogleAnalytics.getInstance(this).run {
            // With dry run off, hits are actually sent.
            setDryRun(false)
            newTracker(R.xml.tracker_config)
        }
    }

    private val tracker : EventTracker by lazy {
        EventTracker(gaTracker)
    }

    companion object {
        /**
         * Static accessor for Java callers. It throws if the application context is not a
         * NightclockApplication.
         */
        @JvmStatic
        fun getTracker(context: Context): EventTracker =
            (context.applicationContext as NightclockApplication).tracker
    }
}
